/*
 * Chat message body with a required kind and optional content fields.
 */
package com.dalvebex.app.data.chat

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input that omits those fields.
 */
@Serializable
data class ChatPayload(
    val kind: String,
    val text: String? = null,
    val blobId: String? = null,
    val imageKey: String? = null,
    val location: SharedLocation? = null,
)
