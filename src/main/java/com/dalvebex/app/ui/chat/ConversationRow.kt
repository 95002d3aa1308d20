/*
 * Pairs a conversation summary with the peer's display name, nullable avatar URL and deleted flag.
 */
package com.dalvebex.app.ui.chat

import com.dalvebex.app.data.chat.ConversationSummary

data class ConversationRow(
    val summary: ConversationSummary,
    val peerName: String,
    val avatarUrl: String?,
    /** 对端账号已不存在。 */
    val deleted: Boolean,
) {
    /** The peer's user id, from [summary]. */
    val peerUserId: Long get() = summary.peerUserId
}
