/*
 * One call signal kept for v1/calls/pending while the callee had no socket open; ageMillis is
 * how long the server has held it.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PendingCallSignal(
    val fromUserId: Long,
    val messageType: Int,
    val ciphertext: String,
    val ageMillis: Long = 0L,
)
