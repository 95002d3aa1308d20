/*
 * Replacement for the app's backend, written for this project's tests and local runs: the real
 * server cannot be had. It implements the routes of data/network/ApiService.kt and the chat
 * WebSocket v1/ws?token=<access token> on okhttp's MockWebServer, keeping all state in memory:
 * accounts and tokens (proof-of-work registration, refresh, e-mail bind and recovery, deletion),
 * profiles and avatars, friends and blocks, locations and the nearby search, Signal key bundles,
 * queued messages pushed live over the socket, attachments, videos, call signals, push tokens and
 * the app version record. Tests start it in-process on port 0; `main` runs it on its own.
 */
package com.dalvebex.server

import java.net.InetAddress
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** One user account and everything the server keeps for it. */
internal class Account(val id: Long, var secret: String) {
    var deleted = false
    var nickname = ""
    var bio: String? = null
    var phone: String? = null
    var address: String? = null
    var homepage: String? = null
    var email: String? = null
    var avatarRev = 0
    var avatarLarge: Blob? = null
    var avatarThumb: Blob? = null
    var lastActiveMs = 0L
    var lat: Double? = null
    var lng: Double? = null
    var locatedAtMs = 0L
    var hidden = false
    var keys: KeyBundle? = null
    var pushToken: Pair<String, String>? = null
    val friends = mutableSetOf<Long>()
    /** Users who asked this one to be friends and wait for an answer. */
    val incoming = mutableSetOf<Long>()
    /** Users this one blocked. */
    val blocked = mutableSetOf<Long>()
    val queue = mutableListOf<QueuedMessage>()
    val pendingSignals = mutableListOf<PendingSignal>()
    val sockets = mutableSetOf<WebSocket>()
}

/** A user's registered Signal keys; one-time and Kyber pre-keys are used up by bundle fetches. */
internal class KeyBundle(
    val identityKey: String, val registrationId: Int, val signedPreKey: JsonObject,
    val oneTime: ArrayDeque<JsonObject>, val kyber: ArrayDeque<JsonObject>, var lastResortKyber: JsonObject?,
)

/** A message held for its recipient until acknowledged. */
internal class QueuedMessage(val id: Long, val from: Long, val type: Int, val ciphertext: String, val atMs: Long)

/** A call signal held for a recipient whose socket was not open. */
internal class PendingSignal(val from: Long, val type: Int, val ciphertext: String, val kind: String, val atMs: Long)

/** An uploaded attachment, readable by its sender and recipient. */
internal class Attachment(val from: Long, val to: Long, val blob: Blob)

/** A video declared by [owner]; listed once both files are uploaded and it is published. */
internal class Video(val id: String, val owner: Long, val caption: String, val durationMs: Int, val width: Int, val height: Int) {
    var file: Blob? = null
    var thumb: Blob? = null
    var publishedAt: Instant? = null
}

/** A recorded security event or integrity check. */
internal class Report(val userId: Long, val fields: JsonObject, val atMs: Long)

/**
 * The replacement backend. [port] 0 picks a free port. [powBits] is the proof-of-work difficulty
 * handed out with each challenge, [integrityRequired] makes registration demand an integrity token,
 * and requests whose `X-Nearby-Client: android/<n>` header has n below [minClientVersion] get 426.
 * [latestVersionCode], [latestVersionName] and [updateUrl] fill the app version record.
 */
class NearbyServer(
    private val port: Int = 0,
    private val powBits: Int = 8,
    private val integrityRequired: Boolean = false,
    var minClientVersion: Int = 0,
    var latestVersionCode: Int = 0,
    var latestVersionName: String = "",
    var updateUrl: String = "",
) {
    private val server = MockWebServer()
    private val lock = Any()
    internal val accounts = mutableMapOf<Long, Account>()
    private val accessTokens = mutableMapOf<String, Long>()
    private val refreshTokens = mutableMapOf<String, Long>()
    private val challenges = mutableMapOf<String, Long>()
    private val codes = mutableMapOf<String, IssuedCode>()
    internal val attachments = mutableMapOf<String, Attachment>()
    private val videos = mutableMapOf<String, Video>()
    /** Upload token -> (video id, "video" or "thumb"). */
    private val uploads = mutableMapOf<String, Pair<String, String>>()
    internal val securityEvents = mutableListOf<Report>()
    private val integrityChecks = mutableListOf<Report>()
    private var nextUserId = 1L
    private var nextMessageId = 1L

    private class IssuedCode(val code: String, val atMs: Long, var used: Boolean = false)

    private enum class Access { PUBLIC, OPTIONAL, USER }

    private class Route(val method: String, pattern: String, val access: Access, val handler: (Call) -> MockResponse) {
        val segments = pattern.split('/')
    }

    /** Base URL of the running server, ending in "/", e.g. `http://127.0.0.1:8787/`. */
    val url: String get() = "http://127.0.0.1:${server.port}/"

    /** Starts listening on 127.0.0.1 at the configured port. */
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** Closes every open chat socket and stops the server. */
    fun shutdown() {
        synchronized(lock) { accounts.values.forEach { a -> a.sockets.forEach { it.close(1001, "server stopping") } } }
        server.shutdown()
    }

    /** The last verification code made for [email] (also written to the log), or null if none was. */
    fun lastCode(email: String): String? = synchronized(lock) { codes[email.trim().lowercase()]?.code }

    private val routes: List<Route> = listOf(
        Route("POST", "v1/auth/challenge", Access.PUBLIC) { challenge() },
        Route("POST", "v1/auth/anonymous", Access.PUBLIC, ::anonymous),
        Route("POST", "v1/auth/refresh", Access.PUBLIC, ::refresh),
        Route("POST", "v1/auth/email/request-code", Access.OPTIONAL, ::requestCode),
        Route("POST", "v1/auth/email/verify-code", Access.OPTIONAL, ::verifyCode),
        Route("POST", "v1/auth/integrity-check", Access.USER, ::integrityCheck),
        Route("POST", "v1/security-events", Access.USER, ::securityEvent),
        Route("GET", "v1/app/version", Access.PUBLIC) { appVersion() },
        Route("DELETE", "v1/users/me", Access.USER, ::deleteAccount),
        Route("GET", "v1/users/nearby", Access.USER, ::nearby),
        Route("GET", "v1/users/{}/profile", Access.USER, ::profile),
        Route("PUT", "v1/users/me/profile", Access.USER, ::updateProfile),
        Route("POST", "v1/users/me/avatar", Access.USER, ::uploadAvatar),
        Route("GET", "v1/avatars/{}/{}/{}", Access.PUBLIC, ::avatar),
        Route("POST", "v1/friends/request/{}", Access.USER, ::requestFriend),
        Route("POST", "v1/friends/accept/{}", Access.USER, ::acceptFriend),
        Route("POST", "v1/friends/reject/{}", Access.USER, ::rejectFriend),
        Route("DELETE", "v1/friends/{}", Access.USER, ::unfriend),
        Route("GET", "v1/friends", Access.USER) { c -> jsonList(c.me.friends.mapNotNull(::summary)) },
        Route("GET", "v1/friends/requests", Access.USER) { c -> jsonList(c.me.incoming.mapNotNull(::summary)) },
        Route("POST", "v1/users/{}/block", Access.USER, ::block),
        Route("DELETE", "v1/users/{}/block", Access.USER, ::unblock),
        Route("POST", "v1/location", Access.USER, ::reportLocation),
        Route("POST", "v1/location/offline", Access.USER) { c -> c.me.hidden = true; noContent() },
        Route("POST", "v1/devices/push-token", Access.USER, ::pushToken),
        Route("POST", "v1/signal/keys/register", Access.USER, ::registerKeys),
        Route("GET", "v1/signal/keys/status", Access.USER, ::keyStatus),
        Route("POST", "v1/signal/keys/onetime-prekeys", Access.USER, ::addPreKeys),
        Route("GET", "v1/signal/keys/{}/bundle", Access.USER, ::bundle),
        Route("POST", "v1/messages", Access.USER, ::sendMessage),
        Route("GET", "v1/messages/offline", Access.USER, ::offlineMessages),
        Route("POST", "v1/messages/ack", Access.USER, ::ack),
        Route("POST", "v1/attachments", Access.USER, ::uploadAttachment),
        Route("GET", "v1/attachments/{}", Access.USER) { c -> c.attachment().let { bytesReply(it.blob.bytes, it.blob.type) } },
        Route("DELETE", "v1/attachments/{}", Access.USER) { c -> c.attachment(); attachments.remove(c.params[0]); noContent() },
        Route("POST", "v1/videos", Access.USER, ::createVideo),
        Route("PUT", "v1/uploads/{}", Access.PUBLIC, ::upload),
        Route("POST", "v1/videos/{}/publish", Access.USER, ::publishVideo),
        Route("GET", "v1/users/{}/videos", Access.USER, ::listVideos),
        Route("DELETE", "v1/videos/{}", Access.USER, ::deleteVideo),
        Route("GET", "v1/media/{}/{}", Access.PUBLIC, ::media),
        Route("GET", "v1/calls/ice-servers", Access.USER) { iceServers() },
        Route("POST", "v1/calls/signal", Access.USER, ::callSignal),
        Route("GET", "v1/calls/pending", Access.USER, ::pendingSignals),
        Route("GET", "v1/ws", Access.PUBLIC, ::openSocket),
    )

    // ----- Dispatch -----

    private fun handle(request: RecordedRequest): MockResponse = try {
        val url = "http://server${request.path ?: "/"}".toHttpUrl()
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        val path = segments.joinToString("/")
        if (path != "v1/app/version") checkClientVersion(request)
        var params = emptyList<String>()
        val route = routes.firstOrNull { r ->
            r.method == request.method && r.segments.size == segments.size &&
                r.segments.indices.all { r.segments[it] == "{}" || r.segments[it] == segments[it] } &&
                run { params = r.segments.indices.filter { r.segments[it] == "{}" }.map { segments[it] }; true }
        } ?: throw HttpError(404, "no route for ${request.method} /$path")
        synchronized(lock) {
            val caller = authenticate(request, route.access)
            caller?.lastActiveMs = now()
            route.handler(Call(request, url, params, caller))
        }
    } catch (e: HttpError) {
        errorReply(e.code, e.message ?: "error")
    } catch (e: IllegalArgumentException) {
        errorReply(400, "malformed request: ${e.message}")
    } catch (e: Exception) {
        System.err.println("NearbyServer: ${request.method} ${request.path} failed: $e")
        errorReply(500, "internal error")
    }

    /** 426 when the client's `X-Nearby-Client: android/<n>` names a build below the minimum. */
    private fun checkClientVersion(request: RecordedRequest) {
        val build = request.getHeader("X-Nearby-Client")?.substringAfter("android/", "")?.toIntOrNull() ?: return
        if (build < minClientVersion) throw HttpError(426, "client $build is below the minimum $minClientVersion")
    }

    /** The account behind `Authorization: Bearer <access token>`; a bad token, or none where one is required, is a 401. */
    private fun authenticate(request: RecordedRequest, access: Access): Account? {
        if (access == Access.PUBLIC) return null
        val header = request.getHeader("Authorization") ?: if (access == Access.USER) throw HttpError(401, "no session") else return null
        return accountFor(header.removePrefix("Bearer ").removePrefix("bearer ").trim()) ?: throw HttpError(401, "invalid token")
    }

    private fun accountFor(token: String?): Account? = token?.let(accessTokens::get)?.let(accounts::get)?.takeIf { !it.deleted }

    private fun now() = System.currentTimeMillis()

    /** The account named by path value [index] ("me" is the caller): 404 if unknown, 410 if deleted. */
    private fun Call.user(index: Int = 0): Account {
        val raw = params[index]
        val account = (if (raw == "me") me else raw.toLongOrNull()?.let(accounts::get)) ?: throw HttpError(404, "no such user")
        if (account.deleted) throw HttpError(410, "account deleted")
        return account
    }

    /** Another live account the caller may address: 400 self, 404 unknown, 410 deleted, 403 blocked either way. */
    private fun Call.peer(id: Long?): Account {
        if (id == null) throw HttpError(400, "recipient required")
        if (id == me.id) throw HttpError(400, "cannot address yourself")
        val peer = accounts[id] ?: throw HttpError(404, "no such user")
        if (peer.deleted) throw HttpError(410, "account deleted")
        if (me.id in peer.blocked || peer.id in me.blocked) throw HttpError(403, "blocked")
        return peer
    }

    private fun isOnline(a: Account) = !a.deleted && (a.sockets.isNotEmpty() || now() - a.lastActiveMs < ONLINE_WINDOW_MS)

    private fun avatarPath(a: Account, size: String) = a.avatarLarge?.let { "/v1/avatars/${a.id}/${a.avatarRev}/$size" }

    /** The fields every user listing shares: userId, nickname and the avatar paths (null when none). */
    private fun JsonObjectBuilder.identity(a: Account) {
        put("userId", a.id)
        put("nickname", a.nickname)
        put("avatarUrl", avatarPath(a, "large"))
        put("avatarThumbUrl", avatarPath(a, "thumb"))
    }

    // ----- Authentication -----

    private fun challenge(): MockResponse {
        challenges.values.removeIf { now() - it > CHALLENGE_TTL_MS }
        val nonce = randomToken(16)
        challenges[nonce] = now()
        return jsonReply { put("nonce", nonce); put("powBits", powBits); put("integrity", integrityRequired) }
    }

    /**
     * Signs an existing account in by userId + secret, or creates one when the request carries an
     * unused challenge with a valid proof of work (and an integrity token when required).
     */
    private fun anonymous(call: Call): MockResponse {
        val body = call.json
        val secret = body.required("secret")
        val existing = body.long("userId")?.let(accounts::get)?.takeIf { !it.deleted }
        if (existing != null) {
            if (!sameSecret(existing.secret, secret)) throw HttpError(401, "wrong secret")
            return issueTokens(existing)
        }
        val nonce = body.str("challenge") ?: throw HttpError(403, "challenge required")
        val issuedAt = challenges.remove(nonce)
        if (issuedAt == null || now() - issuedAt > CHALLENGE_TTL_MS) throw HttpError(403, "unknown or used challenge")
        if (!powSatisfied(nonce, body.str("pow"), powBits)) throw HttpError(403, "proof of work rejected")
        if (integrityRequired && body.str("integrityToken").isNullOrBlank()) throw HttpError(403, "integrity token required")
        val account = Account(nextUserId++, secret).also { it.lastActiveMs = now() }
        accounts[account.id] = account
        return issueTokens(account)
    }

    private fun issueTokens(account: Account): MockResponse {
        val access = randomToken(24).also { accessTokens[it] = account.id }
        val refresh = randomToken(24).also { refreshTokens[it] = account.id }
        return jsonReply { put("userId", account.id); put("accessToken", access); put("refreshToken", refresh) }
    }

    private fun refresh(call: Call): MockResponse {
        val account = refreshTokens[call.json.required("refreshToken")]?.let(accounts::get)?.takeIf { !it.deleted }
            ?: throw HttpError(401, "invalid refresh token")
        val access = randomToken(24).also { accessTokens[it] = account.id }
        return jsonReply { put("accessToken", access) }
    }

    private fun requestCode(call: Call): MockResponse {
        val email = call.json.str("email")?.trim()?.lowercase()
        if (email == null || email.length > 254 || !EMAIL.matches(email)) throw HttpError(400, "invalid email")
        val code = randomCode()
        codes[email] = IssuedCode(code, now())
        println("NearbyServer: code for $email: $code")
        return noContent()
    }

    /** With a session binds the address to the caller; without one recovers the account bound to it. */
    private fun verifyCode(call: Call): MockResponse {
        val body = call.json
        val email = body.required("email").trim().lowercase()
        val issued = codes[email]
        if (issued == null || issued.used || now() - issued.atMs > CODE_TTL_MS || body.str("code")?.trim() != issued.code) {
            throw HttpError(400, "invalid code")
        }
        val bound = accounts.values.firstOrNull { it.email == email && !it.deleted }
        val account = call.caller?.also { me ->
            if (bound != null && bound !== me) throw HttpError(409, "address bound to another account")
            me.email = email
        } ?: (bound ?: throw HttpError(404, "no account for this address")).also { found ->
            body.str("secret")?.takeIf { it.isNotBlank() }?.let { found.secret = it }
        }
        issued.used = true
        return issueTokens(account)
    }

    private fun integrityCheck(call: Call): MockResponse {
        val body = call.json
        challenges.remove(body.required("challengeToken"))
        integrityChecks += Report(call.me.id, body, now())
        return noContent()
    }

    private fun securityEvent(call: Call): MockResponse {
        call.json.required("type")
        securityEvents += Report(call.me.id, call.json, now())
        return noContent()
    }

    private fun appVersion() = jsonReply {
        put("latest", latestVersionCode)
        put("latestName", latestVersionName)
        put("min", minClientVersion)
        put("url", updateUrl)
        putJsonObject("notes") {}
    }

    /** Deletes the caller: profile answers 410, tokens stop working, relations and data go. */
    private fun deleteAccount(call: Call): MockResponse {
        val me = call.me
        me.deleted = true
        me.email = null
        me.lat = null; me.lng = null
        me.keys = null; me.pushToken = null
        me.avatarLarge = null; me.avatarThumb = null
        me.queue.clear(); me.pendingSignals.clear()
        me.friends.clear(); me.incoming.clear(); me.blocked.clear()
        accounts.values.forEach { it.friends -= me.id; it.incoming -= me.id; it.blocked -= me.id }
        accessTokens.values.removeIf { it == me.id }
        refreshTokens.values.removeIf { it == me.id }
        attachments.values.removeIf { it.from == me.id }
        videos.values.removeIf { it.owner == me.id }
        me.sockets.forEach { it.close(1000, "account deleted") }
        me.sockets.clear()
        return noContent()
    }

    // ----- Profiles -----

    private fun profile(call: Call): MockResponse {
        val me = call.me
        val target = call.user()
        return jsonReply {
            identity(target)
            put("isOnline", isOnline(target))
            put("bio", target.bio)
            put("phone", target.phone)
            put("address", target.address)
            put("homepage", target.homepage)
            put("friendship", when {
                target.id in me.friends -> "friends"
                me.id in target.incoming -> "pending_outgoing"
                target.id in me.incoming -> "pending_incoming"
                else -> "none"
            })
            put("blockedByMe", target.id in me.blocked)
        }
    }

    /** Updates the fields present in the body; a value over its length limit is a 400. */
    private fun updateProfile(call: Call): MockResponse {
        val body = call.json
        val values = PROFILE_LIMITS.mapValues { (key, limit) ->
            body.str(key)?.trim()?.also { if (it.length > limit) throw HttpError(400, "$key too long") }
        }
        val me = call.me
        values["nickname"]?.let { me.nickname = it }
        if ("bio" in body) me.bio = values["bio"]?.ifEmpty { null }
        if ("phone" in body) me.phone = values["phone"]?.ifEmpty { null }
        if ("address" in body) me.address = values["address"]?.ifEmpty { null }
        if ("homepage" in body) me.homepage = values["homepage"]?.ifEmpty { null }
        return noContent()
    }

    /** Stores the multipart `large` and `thumb` images and answers with their paths. */
    private fun uploadAvatar(call: Call): MockResponse {
        val parts = readMultipart(call.bytes, call.request.getHeader("Content-Type"))
        val large = parts["large"]?.takeIf { it.bytes.isNotEmpty() } ?: throw HttpError(400, "part large missing")
        val thumb = parts["thumb"]?.takeIf { it.bytes.isNotEmpty() } ?: throw HttpError(400, "part thumb missing")
        if (large.bytes.size > MAX_IMAGE_BYTES || thumb.bytes.size > MAX_IMAGE_BYTES) throw HttpError(400, "image too large")
        val me = call.me
        me.avatarRev++
        me.avatarLarge = large
        me.avatarThumb = thumb
        return jsonReply { put("avatarUrl", avatarPath(me, "large")); put("avatarThumbUrl", avatarPath(me, "thumb")) }
    }

    private fun avatar(call: Call): MockResponse {
        val account = call.params[0].toLongOrNull()?.let(accounts::get)?.takeIf { !it.deleted }
        val blob = when (call.params[2]) {
            "large" -> account?.avatarLarge
            "thumb" -> account?.avatarThumb
            else -> null
        } ?: throw HttpError(404, "no such avatar")
        return bytesReply(blob.bytes, blob.type)
    }

    // ----- Friends and blocks -----

    private fun summary(id: Long): JsonObject? = accounts[id]?.takeIf { !it.deleted }?.let { a -> buildJsonObject { identity(a) } }

    private fun makeFriends(a: Account, b: Account) {
        a.incoming -= b.id; b.incoming -= a.id
        a.friends += b.id; b.friends += a.id
    }

    private fun separate(a: Account, b: Account) {
        a.friends -= b.id; b.friends -= a.id
        a.incoming -= b.id; b.incoming -= a.id
    }

    /** Asks [Call.user] to be friends; a crossing request makes them friends at once. */
    private fun requestFriend(call: Call): MockResponse {
        val me = call.me
        val target = call.peer(call.user().id)
        when (target.id) {
            in me.friends -> Unit
            in me.incoming -> makeFriends(me, target)
            else -> target.incoming += me.id
        }
        return noContent()
    }

    private fun acceptFriend(call: Call): MockResponse {
        val other = call.user()
        if (other.id !in call.me.incoming) throw HttpError(404, "no request from this user")
        makeFriends(call.me, other)
        return noContent()
    }

    private fun rejectFriend(call: Call): MockResponse {
        if (!call.me.incoming.remove(call.user().id)) throw HttpError(404, "no request from this user")
        return noContent()
    }

    private fun unfriend(call: Call): MockResponse {
        separate(call.me, call.user())
        return noContent()
    }

    private fun block(call: Call): MockResponse {
        val other = call.user()
        if (other === call.me) throw HttpError(400, "cannot block yourself")
        call.me.blocked += other.id
        separate(call.me, other)
        return noContent()
    }

    private fun unblock(call: Call): MockResponse {
        call.me.blocked -= call.user().id
        return noContent()
    }

    // ----- Location -----

    private fun reportLocation(call: Call): MockResponse {
        val lat = call.json.double("lat")?.takeIf { it.isFinite() && it in -90.0..90.0 }
        val lng = call.json.double("lng")?.takeIf { it.isFinite() && it in -180.0..180.0 }
        if (lat == null || lng == null) throw HttpError(400, "lat and lng required")
        val me = call.me
        me.lat = lat; me.lng = lng
        me.locatedAtMs = now()
        me.hidden = false
        return noContent()
    }

    /**
     * Others by distance from the caller's last report, nearest first, paged by limit and offset
     * and cut at radiusMeters if given; hidden, blocked (either way) and deleted users are left out.
     */
    private fun nearby(call: Call): MockResponse {
        val me = call.me
        val lat = me.lat
        val lng = me.lng
        if (lat == null || lng == null) return jsonList(emptyList())
        val radiusKm = call.url.queryParameter("radiusMeters")?.toDoubleOrNull()?.let { it / 1000 }
        val limit = call.url.queryParameter("limit")?.toIntOrNull()?.coerceIn(0, MAX_PAGE) ?: DEFAULT_PAGE
        val offset = call.url.queryParameter("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val found = accounts.values.asSequence()
            .filter { it !== me && !it.deleted && !it.hidden && it.lat != null && it.lng != null }
            .filter { it.id !in me.blocked && me.id !in it.blocked }
            .map { it to distanceKm(lat, lng, it.lat!!, it.lng!!) }
            .filter { (_, km) -> radiusKm == null || km <= radiusKm }
            .sortedWith(compareBy({ it.second }, { it.first.id }))
            .drop(offset).take(limit)
            .map { (a, km) ->
                buildJsonObject {
                    identity(a)
                    put("distanceKm", km)
                    put("isOnline", isOnline(a))
                    put("lastSeenAt", Instant.ofEpochMilli(maxOf(a.lastActiveMs, a.locatedAtMs)).toString())
                }
            }
        return jsonList(found.toList())
    }

    private fun pushToken(call: Call): MockResponse {
        call.me.pushToken = call.json.required("token") to (call.json.str("platform") ?: "")
        return noContent()
    }

    // ----- Signal keys -----

    /** A pre-key object with keyId and publicKey (and signature when [signed]); else a 400. */
    private fun preKey(element: JsonElement?, signed: Boolean): JsonObject {
        val key = element as? JsonObject ?: throw HttpError(400, "pre-key object expected")
        if (key.int("keyId") == null || key.str("publicKey") == null || (signed && key.str("signature") == null)) {
            throw HttpError(400, "pre-key needs keyId, publicKey${if (signed) " and signature" else ""}")
        }
        return key
    }

    private fun preKeys(body: JsonObject, name: String, signed: Boolean): List<JsonObject> =
        (body[name] as? JsonArray).orEmpty().map { preKey(it, signed) }

    private fun lastResort(body: JsonObject): JsonObject? =
        body["lastResortKyberPreKey"]?.takeIf { it !is JsonNull }?.let { preKey(it, signed = true) }

    private fun registerKeys(call: Call): MockResponse {
        val body = call.json
        call.me.keys = KeyBundle(
            identityKey = body.required("identityKey"),
            registrationId = body.int("registrationId") ?: throw HttpError(400, "registrationId required"),
            signedPreKey = preKey(body["signedPreKey"], signed = true),
            oneTime = ArrayDeque(preKeys(body, "oneTimePreKeys", signed = false)),
            kyber = ArrayDeque(preKeys(body, "kyberPreKeys", signed = true)),
            lastResortKyber = lastResort(body),
        )
        return noContent()
    }

    private fun keyStatus(call: Call): MockResponse {
        val keys = call.me.keys
        return jsonReply {
            put("oneTimePreKeys", keys?.oneTime?.size ?: 0)
            put("kyberPreKeys", keys?.kyber?.size ?: 0)
            put("hasLastResortKyberKey", keys?.lastResortKyber != null)
        }
    }

    private fun addPreKeys(call: Call): MockResponse {
        val keys = call.me.keys ?: throw HttpError(409, "keys not registered")
        val body = call.json
        keys.oneTime += preKeys(body, "oneTimePreKeys", signed = false)
        keys.kyber += preKeys(body, "kyberPreKeys", signed = true)
        lastResort(body)?.let { keys.lastResortKyber = it }
        return noContent()
    }

    /** The user's bundle; uses up one one-time pre-key (null when none) and one Kyber pre-key or the last resort. */
    private fun bundle(call: Call): MockResponse {
        val target = call.user()
        val keys = target.keys ?: throw HttpError(404, "no keys registered")
        val kyber = keys.kyber.removeFirstOrNull() ?: keys.lastResortKyber ?: throw HttpError(404, "no Kyber pre-key left")
        val oneTime = keys.oneTime.removeFirstOrNull()
        return jsonReply {
            put("userId", target.id)
            put("identityKey", keys.identityKey)
            put("registrationId", keys.registrationId)
            put("signedPreKey", keys.signedPreKey)
            put("oneTimePreKey", oneTime ?: JsonNull)
            put("kyberPreKey", kyber)
        }
    }

    // ----- Messages and attachments -----

    /** Sends [frame] to every open socket of [account]; true when at least one took it. */
    private fun push(account: Account, frame: JsonObject): Boolean {
        val text = frame.toString()
        return account.sockets.toList().map { it.send(text) }.any { it }
    }

    private fun messageJson(m: QueuedMessage, type: String?) = buildJsonObject {
        if (type != null) put("type", type)
        put("messageId", m.id)
        put("fromUserId", m.from)
        put("senderUserId", m.from)
        put("messageType", m.type)
        put("ciphertext", m.ciphertext)
        put("serverTimestamp", Instant.ofEpochMilli(m.atMs).toString())
    }

    /**
     * Queues the ciphertext for the recipient until acknowledged and pushes it at once over any
     * open socket (the client skips ids it has already handled).
     */
    private fun sendMessage(call: Call): MockResponse {
        val body = call.json
        val recipient = call.peer(body.long("toUserId") ?: body.long("recipientUserId"))
        val message = QueuedMessage(
            id = nextMessageId++,
            from = call.me.id,
            type = body.int("messageType") ?: throw HttpError(400, "messageType required"),
            ciphertext = body.required("ciphertext"),
            atMs = now(),
        )
        recipient.queue += message
        push(recipient, messageJson(message, "message"))
        return jsonReply { put("messageId", message.id) }
    }

    private fun offlineMessages(call: Call): MockResponse = jsonList(call.me.queue.map { messageJson(it, null) })

    private fun ack(call: Call): MockResponse {
        val ids = (call.json["messageIds"] as? JsonArray ?: throw HttpError(400, "messageIds required"))
            .mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.toSet()
        call.me.queue.removeAll { it.id in ids }
        return noContent()
    }

    private fun uploadAttachment(call: Call): MockResponse {
        val recipient = call.peer(call.url.queryParameter("to")?.toLongOrNull())
        val bytes = call.bytes
        if (bytes.isEmpty()) throw HttpError(400, "empty attachment")
        if (bytes.size > MAX_ATTACHMENT_BYTES) throw HttpError(413, "attachment too large")
        val blobId = randomToken(16)
        attachments[blobId] = Attachment(call.me.id, recipient.id, Blob(bytes, "application/octet-stream"))
        return jsonReply { put("blobId", blobId) }
    }

    /** The attachment named by the path, if the caller sent or receives it; else a 404. */
    private fun Call.attachment(): Attachment =
        attachments[params[0]]?.takeIf { me.id == it.from || me.id == it.to } ?: throw HttpError(404, "no such attachment")

    // ----- Videos -----

    private fun uploadTarget(call: Call, token: String, type: String) = buildJsonObject {
        put("uploadUrl", "${call.base}v1/uploads/$token")
        put("url", "${call.base}v1/uploads/$token")
        putJsonObject("headers") { put("Content-Type", type) }
    }

    private fun videoJson(call: Call, v: Video) = buildJsonObject {
        put("id", v.id)
        put("videoUrl", "${call.base}v1/media/${v.id}/video")
        put("thumbUrl", "${call.base}v1/media/${v.id}/thumb")
        put("caption", v.caption)
        put("durationMs", v.durationMs)
        put("width", v.width)
        put("height", v.height)
        put("createdAt", v.publishedAt.toString())
    }

    /** Declares a video and hands out one upload URL for the file and one for the thumbnail. */
    private fun createVideo(call: Call): MockResponse {
        val body = call.json
        val caption = (body.str("caption") ?: body.str("title") ?: "").trim()
        if (caption.length > MAX_CAPTION) throw HttpError(400, "caption too long")
        val video = Video(
            id = randomToken(12),
            owner = call.me.id,
            caption = caption,
            durationMs = body.int("durationMs")?.takeIf { it >= 0 } ?: throw HttpError(400, "durationMs required"),
            width = body.int("width")?.takeIf { it > 0 } ?: throw HttpError(400, "width required"),
            height = body.int("height")?.takeIf { it > 0 } ?: throw HttpError(400, "height required"),
        )
        videos[video.id] = video
        val fileToken = randomToken(16).also { uploads[it] = video.id to "video" }
        val thumbToken = randomToken(16).also { uploads[it] = video.id to "thumb" }
        return jsonReply {
            put("id", video.id)
            put("video", uploadTarget(call, fileToken, "video/mp4"))
            put("thumb", uploadTarget(call, thumbToken, "image/jpeg"))
        }
    }

    /** Stores the bytes PUT to an upload URL; the token in the URL is the credential. */
    private fun upload(call: Call): MockResponse {
        val (videoId, part) = uploads[call.params[0]] ?: throw HttpError(404, "no such upload")
        val video = videos[videoId] ?: throw HttpError(404, "no such video")
        if (call.bytes.isEmpty()) throw HttpError(400, "empty upload")
        val blob = Blob(call.bytes, call.request.getHeader("Content-Type") ?: if (part == "video") "video/mp4" else "image/jpeg")
        if (part == "video") video.file = blob else video.thumb = blob
        return noContent()
    }

    private fun Call.ownVideo(): Video = videos[params[0]]?.takeIf { it.owner == me.id } ?: throw HttpError(404, "no such video")

    private fun publishVideo(call: Call): MockResponse {
        val video = call.ownVideo()
        if (video.file == null || video.thumb == null) throw HttpError(409, "upload the video and thumbnail first")
        if (video.publishedAt == null) video.publishedAt = Instant.now()
        uploads.values.removeIf { it.first == video.id }
        return jsonReply(videoJson(call, video))
    }

    private fun listVideos(call: Call): MockResponse {
        val owner = call.user()
        val list = videos.values.filter { it.owner == owner.id && it.publishedAt != null }.sortedBy { it.publishedAt }
        return jsonList(list.map { videoJson(call, it) })
    }

    private fun deleteVideo(call: Call): MockResponse {
        val video = call.ownVideo()
        videos.remove(video.id)
        uploads.values.removeIf { it.first == video.id }
        return noContent()
    }

    private fun media(call: Call): MockResponse {
        val video = videos[call.params[0]]?.takeIf { it.publishedAt != null }
        val blob = when (call.params[1]) {
            "video" -> video?.file
            "thumb" -> video?.thumb
            else -> null
        } ?: throw HttpError(404, "no such file")
        return bytesReply(blob.bytes, blob.type)
    }

    // ----- Calls -----

    private fun iceServers() = jsonReply {
        putJsonArray("iceServers") { add(buildJsonObject { putJsonArray("urls") { add(JsonPrimitive(STUN_URL)) } }) }
    }

    private fun signalJson(s: PendingSignal, type: String?) = buildJsonObject {
        if (type != null) put("type", type)
        put("fromUserId", s.from)
        put("senderUserId", s.from)
        put("messageType", s.type)
        put("ciphertext", s.ciphertext)
        put("kind", s.kind)
        put("ageMillis", now() - s.atMs)
        put("serverTimestamp", Instant.ofEpochMilli(s.atMs).toString())
    }

    /** Relays a call signal over the recipient's socket, or keeps it for v1/calls/pending. */
    private fun callSignal(call: Call): MockResponse {
        val body = call.json
        val recipient = call.peer(body.long("toUserId") ?: body.long("recipientUserId"))
        val signal = PendingSignal(
            from = call.me.id,
            type = body.int("messageType") ?: throw HttpError(400, "messageType required"),
            ciphertext = body.required("ciphertext"),
            kind = body.str("kind") ?: body.str("pushKind") ?: "signal",
            atMs = now(),
        )
        if (!push(recipient, signalJson(signal, "call_signal"))) recipient.pendingSignals += signal
        return noContent()
    }

    private fun pendingSignals(call: Call): MockResponse {
        val list = call.me.pendingSignals.map { signalJson(it, null) }
        call.me.pendingSignals.clear()
        return jsonList(list)
    }

    // ----- WebSocket -----

    /** Upgrades `v1/ws?token=<access token>` to the chat socket of that account; 401 for a bad token. */
    private fun openSocket(call: Call): MockResponse {
        val token = call.url.queryParameter("token") ?: call.request.getHeader("Authorization")?.removePrefix("Bearer ")
        val account = accountFor(token) ?: throw HttpError(401, "invalid token")
        account.lastActiveMs = now()
        return MockResponse().withWebSocketUpgrade(SocketListener(account.id))
    }

    /** Tracks one server-side socket in its account's set while it is open. */
    private inner class SocketListener(private val userId: Long) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                val account = accounts[userId]?.takeIf { !it.deleted }
                if (account == null) webSocket.close(1008, "account deleted") else account.sockets += webSocket
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(lock) {
            accounts[userId]?.let { if (it.sockets.remove(webSocket)) it.lastActiveMs = now() }
            Unit
        }
    }

    private companion object {
        const val CHALLENGE_TTL_MS = 10 * 60_000L
        const val CODE_TTL_MS = 15 * 60_000L
        const val ONLINE_WINDOW_MS = 3 * 60_000L
        const val DEFAULT_PAGE = 50
        const val MAX_PAGE = 200
        const val MAX_CAPTION = 500
        const val MAX_IMAGE_BYTES = 10 shl 20
        const val MAX_ATTACHMENT_BYTES = 25 shl 20
        const val STUN_URL = "stun:stun.l.google.com:19302"
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val PROFILE_LIMITS = mapOf("nickname" to 40, "bio" to 500, "phone" to 32, "address" to 200, "homepage" to 200)
    }
}

/**
 * Runs the server on its own: `NearbyServerKt [port]`, the port defaulting to the environment
 * variable NEARBY_SERVER_PORT and then 8787, on 127.0.0.1. Prints the base URL and blocks.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("NEARBY_SERVER_PORT")?.toIntOrNull() ?: 8787
    val server = NearbyServer(port = port)
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("Nearby replacement server listening on ${server.url}")
    Thread.currentThread().join()
}
