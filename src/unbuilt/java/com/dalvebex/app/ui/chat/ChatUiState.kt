/*
 * Holds one immutable snapshot of chat screen state; selection fields default to off and empty,
 * and peer flags default to false.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.runtime.Immutable

@Immutable
data class ChatUiState(val messages: List<ChatMessageUi>, val isSending: Boolean, val errorMessage: String?, val peerAvatarUrl: String?, val peerDeleted: Boolean = false, val peerIsFriend: Boolean = false, val peerAvatarLargeUrl: String? = null,  val selecting: Boolean = false, val selectedIds: Set<String> = emptySet())
