/*
 * Holds one immutable snapshot of chat screen state; selection fields default to off and empty,
 * peer flags default to false and the peer's name to unknown.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.runtime.Immutable
import com.dalvebex.app.data.chat.ChatMessage

@Immutable
data class ChatUiState(val messages: List<ChatMessage>, val isSending: Boolean, val errorMessage: String?, val peerAvatarUrl: String?, val peerDeleted: Boolean = false, val peerIsFriend: Boolean = false, val peerAvatarLargeUrl: String? = null, val selecting: Boolean = false, val selectedIds: Set<Long> = emptySet(), val peerName: String? = null)
