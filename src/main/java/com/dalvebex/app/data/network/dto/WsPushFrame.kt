package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Server → client WebSocket push frame.
 */
@Serializable
data class WsPushFrame(
    val type: String,
    val messageId: Long = 0L,
    val fromUserId: Long,
    val messageType: Int,
    val ciphertext: String,
    val serverTimestamp: String? = null,
    val ageMillis: Long = 0L,
)
