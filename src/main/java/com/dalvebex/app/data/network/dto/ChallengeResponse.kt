/*
 * Serializable nonce holder; when decoding, an absent powBits becomes 0 and an absent integrity
 * becomes false.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChallengeResponse(
    val nonce: String,
    val powBits: Int = 0,
    val integrity: Boolean = false,
)
