/*
 * Dismisses a chat dialog on a ChatViewModel by setting the shared Boolean state to false and
 * emptying the message selection. classId 0 also stops the history job, deletes every stored
 * message for the current peer from the messages table and clears the loaded message list. Any
 * other classId keeps the messages.
 */
package com.dalvebex.app

import androidx.compose.runtime.MutableState
import com.dalvebex.app.ui.chat.ChatViewModel
import kotlinx.coroutines.flow.update

class MainActivityClearHistoryAction(
    val model: ChatViewModel,
    val state: MutableState<Boolean>,
    val classId: Byte
) : Function0<Unit> {
    override operator fun invoke() {
        when (classId.toInt()) {
            0 -> {
                // Delete the stored history with this peer and reset the chat state
                state.value = false
                // A null history job is skipped.
                model.historyJob?.cancel()
                // The peer id is bound as a string argument, so all rows for that peer are
                // removed.
                model.chatRepository.historyStore.writableDatabase.delete(
                    "messages",
                    "peer_user_id = ?",
                    arrayOf<String?>(model.peerUserId.toString())
                )
                model._uiState.update { uiState ->
                    uiState.copy(
                        messages = emptyList(),
                        selectedIds = emptySet()
                    )
                }
            }
            else -> {
                // Only the dialog flag and the selection are reset here, and the messages stay.
                state.value = false
                model._uiState.update { uiState ->
                    uiState.copy(selectedIds = emptySet())
                }
            }
        }
    }
}
