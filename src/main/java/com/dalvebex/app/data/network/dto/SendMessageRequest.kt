/*
 * Serializable network body holding a recipient user id, integer message type, ciphertext string
 * and client message id.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val toUserId: Long,
    val messageType: Int,
    val ciphertext: String,
    val clientMessageId: String,
)
