/*
 * Brute-forces the proof of work by trying counters 0, 1, 2 and so on, hashing the nonce prefix
 * followed by each decimal counter. It returns the first counter whose digest has enough leading
 * zero bits, or null after 2^34 tries.
 */
package com.dalvebex.app.data.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

import java.security.MessageDigest

import kotlin.text.Charsets

/**
 * Solves the proof-of-work challenge: find the smallest counter `c` such that
 * `SHA-256("<nonce>:<c>")` has `difficulty` leading zero bits.
 *
 * Cancellation-aware so the caller can time it out without leaking a hot CPU loop.
 */
internal suspend fun CoroutineScope.solvePow(difficulty: Int, nonce: String): String? {
    // When difficulty is zero or less, any digest passes, so counter "0" is the answer.
    if (difficulty <= 0) return "0"
    val sha = MessageDigest.getInstance("SHA-256")
    val prefix = "$nonce:".toByteArray(Charsets.UTF_8)
    var c = 0L
    val limit = 1L shl 34 // generous budget; hard fail rather than spin forever
    while (c < limit) {
        // Checking only when the low 16 bits are zero (every 65,536 counters) keeps the
        // cancellation check cheap.
        if ((c and 0xFFFFL) == 0L) ensureActive()
        sha.update(prefix)
        val candidate = c.toString().toByteArray(Charsets.UTF_8)
        // digest() resets the hasher, so each try starts again from the prefix.
        val digest = sha.digest(candidate)
        if (leadingZeroBits(digest) >= difficulty) return c.toString()
        c++
    }
    // Budget exhausted without a solution — report it as a failed proof.
    return null
}

private fun leadingZeroBits(bytes: ByteArray): Int {
    var total = 0
    for (b in bytes) {
        val v = b.toInt() and 0xFF
        if (v == 0) {
            total += 8
            continue
        }
        // Example: byte 0x10 is 16, which has 27 leading zeros as an int; subtracting 24 gives 3.
        // So a digest starting 00 10 scores 11.
        total += Integer.numberOfLeadingZeros(v) - 24
        break
    }
    return total
}
