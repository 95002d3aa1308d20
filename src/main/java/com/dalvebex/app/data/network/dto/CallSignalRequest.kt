/*
 * Serializable payload addressing a user by id, with an integer message type, ciphertext and kind.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CallSignalRequest(
    val toUserId: Long,
    val messageType: Int,
    val ciphertext: String,
    val kind: String,
)
