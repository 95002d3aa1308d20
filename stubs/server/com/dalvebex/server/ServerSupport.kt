/*
 * Part of the replacement for the app's backend, written for this project's tests and local runs
 * (the real backend is not available). This file holds the plumbing the routes in NearbyServer.kt
 * share: the per-request Call, the HttpError that becomes a status code, lenient JSON field readers,
 * response builders, the proof-of-work check, the great-circle distance and the multipart reader
 * for avatar uploads.
 */
package com.dalvebex.server

import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A failure that a route reports to the client as [code] with a JSON `{"error": message}` body. */
internal class HttpError(val code: Int, message: String) : Exception(message)

/**
 * One request on its way through a route: the recorded [request], its parsed [url], the values
 * captured by the route's `{}` segments in [params], and the signed-in [caller], if any.
 */
internal class Call(val request: RecordedRequest, val url: HttpUrl, val params: List<String>, val caller: Account?) {
    /** The signed-in account; only routes that require a session read it. */
    val me: Account get() = caller ?: throw HttpError(401, "session required")

    /** The raw request body, read once. */
    val bytes: ByteArray by lazy { request.body.readByteArray() }

    /** The body as a JSON object; an empty body reads as `{}`, anything else but an object is a 400. */
    val json: JsonObject by lazy {
        val text = bytes.toString(Charsets.UTF_8)
        if (text.isBlank()) JsonObject(emptyMap())
        else Json.parseToJsonElement(text) as? JsonObject
            ?: throw HttpError(400, "JSON object expected")
    }

    /**
     * Scheme, host and port as the client addressed this server, ending in "/", so absolute URLs
     * handed out (upload targets, video files) point where the client already reaches us.
     */
    val base: String get() = request.getHeader("Host")?.let { "http://$it/" } ?: "${url.scheme}://${url.host}:${url.port}/"
}

/** A string field, or null when it is missing, null or not a string. */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** A whole-number field (a JSON number or a numeric string), or null. */
internal fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.content?.toLongOrNull()

/** A whole-number field that fits an Int, or null. */
internal fun JsonObject.int(key: String): Int? = long(key)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

/** A numeric field, or null. */
internal fun JsonObject.double(key: String): Double? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

/** A string field that must be present and non-blank, else a 400. */
internal fun JsonObject.required(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "$key required")

/** A JSON reply with [code] and [body]. */
internal fun jsonReply(body: JsonElement, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

/** A JSON object reply built by [block]. */
internal fun jsonReply(block: JsonObjectBuilder.() -> Unit): MockResponse = jsonReply(buildJsonObject(block))

/** A JSON array reply. */
internal fun jsonList(items: List<JsonElement>): MockResponse = jsonReply(JsonArray(items) as JsonElement)

/** An empty 204 reply, for calls that only signal success. */
internal fun noContent(): MockResponse = MockResponse().setResponseCode(204)

/** A binary reply of [type]. */
internal fun bytesReply(bytes: ByteArray, type: String): MockResponse =
    MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

/** The error reply for [code]. */
internal fun errorReply(code: Int, message: String): MockResponse = jsonReply(buildJsonObject { put("error", message) }, code)

private val random = SecureRandom()

/** A random lowercase hex string of [bytes] random bytes. */
internal fun randomToken(bytes: Int): String =
    ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

/** A random six-digit code. */
internal fun randomCode(): String = (100_000 + random.nextInt(900_000)).toString()

/** Compares two secrets in time independent of where they differ. */
internal fun sameSecret(a: String, b: String): Boolean = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

/**
 * True when SHA-256 of the UTF-8 string "<nonce>:<counter>" starts with at least [bits] zero bits,
 * as the client's solvePow computes it. Any counter passes when [bits] is zero or less.
 */
internal fun powSatisfied(nonce: String, counter: String?, bits: Int): Boolean {
    if (bits <= 0) return true
    if (counter == null || counter.length > 32) return false
    val digest = MessageDigest.getInstance("SHA-256").digest("$nonce:$counter".toByteArray(Charsets.UTF_8))
    var zeros = 0
    for (b in digest) {
        val v = b.toInt() and 0xFF
        if (v == 0) { zeros += 8; continue }
        zeros += Integer.numberOfLeadingZeros(v) - 24
        break
    }
    return zeros >= bits
}

/** Great-circle (haversine) distance in kilometres between two latitude/longitude points. */
internal fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * EARTH_RADIUS_KM * asin(min(1.0, sqrt(h)))
}

private const val EARTH_RADIUS_KM = 6371.0088

/** One stored file: its bytes and media type. */
internal class Blob(val bytes: ByteArray, val type: String)

/**
 * Splits a multipart/form-data body into its parts by form field name; a body that is not
 * multipart, or is malformed, is a 400.
 */
internal fun readMultipart(bytes: ByteArray, contentType: String?): Map<String, Blob> {
    if (contentType == null || !contentType.startsWith("multipart/", ignoreCase = true)) {
        throw HttpError(400, "multipart body expected")
    }
    val parts = mutableMapOf<String, Blob>()
    try {
        MultipartReader(bytes.toResponseBody(contentType.toMediaType())).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = NAME.find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1) ?: continue
                parts[name] = Blob(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
            }
        }
    } catch (e: java.io.IOException) {
        throw HttpError(400, "malformed multipart body")
    }
    return parts
}

private val NAME = Regex("""name="([^"]*)"""")
