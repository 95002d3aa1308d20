/*
 * Immutable snapshot of chat-list rows, replaced whole on each reload.
 */
package com.dalvebex.app.ui.chat

data class ChatListUiState(val conversations: List<ConversationRow>)
