/*
 * One queued message from v1/messages/offline, still Signal-encrypted (Base64 ciphertext).
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class OfflineMessageResponse(
    val messageId: Long,
    val fromUserId: Long,
    val messageType: Int,
    val ciphertext: String,
)
