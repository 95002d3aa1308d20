/*
 * One chat message as stored in the history and shown in a conversation: text, image bytes or a
 * shared location, according to its kind.
 */
package com.dalvebex.app.data.chat

import java.time.Instant

/**
 * A message with [peerUserId], sent by this user when [isOutgoing]. [text] is set for TEXT,
 * [imageBytes] (JPEG) for IMAGE and [location] for LOCATION; [id] is the history row id.
 */
data class ChatMessage(
    val id: Long,
    val peerUserId: Long,
    val isOutgoing: Boolean,
    val kind: MessageKind,
    val text: String?,
    val imageBytes: ByteArray?,
    val createdAt: Instant,
    val location: SharedLocation? = null,
)
