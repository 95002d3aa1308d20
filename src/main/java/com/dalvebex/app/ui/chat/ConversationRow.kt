/*
 * Pairs a conversation summary with the peer's nickname, nullable avatar URL and deleted flag.
 */
package com.dalvebex.app.ui.chat

import com.dalvebex.app.data.chat.ConversationSummary

data class ConversationRow(
    val summary: ConversationSummary,
    val nickname: String,
    val avatarUrl: String?,
    /** 对端账号已不存在。 */
    val peerDeleted: Boolean,
)
