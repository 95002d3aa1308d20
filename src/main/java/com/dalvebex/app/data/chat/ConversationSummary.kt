package com.dalvebex.app.data.chat

import java.time.Instant

/**
 * One inbox row: the peer's user id plus its latest message.
 */
data class ConversationSummary(
    val peerUserId: Long,
    val lastMessageKind: MessageKind?,
    val lastMessageText: String?,
    val lastMessageIsOutgoing: Boolean,
    val lastMessageAt: Instant,
)
