/*
 * Drives the chat screen for one peer by keeping a single ChatUiState in a StateFlow that the UI
 * observes. Incoming messages from this peer, finished sends and the screen's
 * notification-clearing call all go through refreshHistory, which reloads the whole history and
 * replaces only the items field. Sends run inside runSend, which toggles isSending around the
 * work. Every coroutine runs in viewModelScope, so all of them stop when the ViewModel is cleared.
 * The nested factories build this and two related view models from the application's shared
 * repositories.
 */
package com.dalvebex.app.ui.chat

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.chat.ChatRepository
import com.dalvebex.app.data.profile.ProfileRepository
import com.dalvebex.app.ui.profile.PeerProfileViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    val peerUserId: Long,
    val chatRepository: ChatRepository,
    val profileRepository: ProfileRepository,
    val application: NearbyApplication,
) : ViewModel() {

    /**
     * Starts with empty history and no selection; the peer's deleted flag is read from
     * deletedUsers only here at construction.
     */
    private val _uiState = MutableStateFlow(
        ChatUiState(
            emptyList(),
            false,
            null,
            null,
            peerUserId in profileRepository.deletedUsers,
            false,
            null,
            false,
            emptySet(),
        )
    )
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    private var historyJob: Job? = null

    /**
     * Each matching incoming message triggers a full reload rather than appending, so the list
     * always mirrors what loadHistory returns.
     */
    init {
        // Пришло сообщение от собеседника — перечитываем историю текущего диалога.
        chatRepository.incomingMessages
            .filter { it.senderId == peerUserId }
            .onEach { refreshHistory() }
            .launchIn(viewModelScope)
    }

    fun refreshHistory() {
        // Предыдущую загрузку отменяем, чтобы устаревший результат не
        // перезаписал более свежий.
        historyJob?.cancel()
        // The new job replaces the old reference, and update keeps every field other than items
        // unchanged.
        historyJob = viewModelScope.launch {
            val items = chatRepository.loadHistory(peerUserId)
            _uiState.update { it.copy(items = items) }
        }
    }

    /** Запускает отправку в viewModelScope: пока она идёт, выставлен флаг
     *  isSending, после неё перечитываем историю. */
    fun runSend(send: suspend () -> Unit) {
        // sendError is cleared at the start of every send attempt.
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, sendError = null) }
            try {
                // If send throws, the finally block still resets isSending, but the history
                // refresh is skipped and the exception leaves the coroutine.
                send()
            } finally {
                _uiState.update { it.copy(isSending = false) }
            }
            refreshHistory()
        }
    }

    fun stopSelecting() {
        // Drops the pending-delete flag and the selection together and leaves every other field as
        // it was.
        _uiState.update {
            it.copy(
                pendingDeleteMessages = false,
                selectedMessageIds = emptySet(),
            )
        }
    }

    fun cancelNotificationAndRefresh() {
        viewModelScope.launch {
            // Уведомление о сообщениях собеседника показывается под id = peerUserId mod 10^9.
            NotificationManagerCompat.from(application).cancel(
                (peerUserId % 1_000_000_000L).toInt(),
            )
            // refreshHistory only launches its own job, so markRead starts right away without
            // waiting for the reload.
            refreshHistory()
            viewModelScope.launch { chatRepository.markRead(peerUserId) }
        }
    }

    class Factory(
        private val peerUserId: Long,
        private val application: NearbyApplication,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ChatViewModel(
            peerUserId,
            application.chatRepository,
            application.profileRepository,
            application,
        ) as T
    }

    class PeerProfileFactory(
        private val peerUserId: Long,
        private val application: NearbyApplication,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PeerProfileViewModel(
                peerUserId,
                application.profileRepository,
                application,
            ) as T
    }
}
