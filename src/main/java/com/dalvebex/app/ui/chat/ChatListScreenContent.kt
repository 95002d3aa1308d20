/*
 * Wraps ChatListScreen in an invokable object that holds its state and two untyped callbacks;
 * invoke casts both callbacks to (Long) -> Unit (peer user ids) and renders the screen, whatever
 * classId is.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.runtime.Composable

class ChatListScreenContent(
    private val state: ChatListUiState,
    private val onOpen: (Any?) -> Unit,
    private val onDelete: (Any?) -> Unit,
    private val classId: Byte,
) {
    @Composable
    operator fun invoke() {
        when (classId.toInt()) {
            0 -> ChatListScreen(state, onOpen as (Long) -> Unit, onDelete as (Long) -> Unit)
            else -> ChatListScreen(state, onOpen as (Long) -> Unit, onDelete as (Long) -> Unit)
        }
    }
}
