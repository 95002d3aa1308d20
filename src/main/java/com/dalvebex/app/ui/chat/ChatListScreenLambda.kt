/*
 * Wraps ChatListScreen in an invokable object that holds its state and two untyped callbacks;
 * invoke casts both callbacks to (Long) -> Unit (peer user ids) and renders the screen, whatever
 * classId is.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.runtime.Composable

class ChatListScreenLambda(
    private val state: ChatListUiState,
    private val onFirst: (Any?) -> Unit,
    private val onSecond: (Any?) -> Unit,
    private val classId: Byte,
) {
    @Composable
    operator fun invoke() {
        when (classId.toInt()) {
            0 -> ChatListScreen(state, onFirst as (Long) -> Unit, onSecond as (Long) -> Unit)
            else -> ChatListScreen(state, onFirst as (Long) -> Unit, onSecond as (Long) -> Unit)
        }
    }
}
