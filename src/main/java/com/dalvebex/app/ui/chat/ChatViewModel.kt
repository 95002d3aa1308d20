/*
 * Drives the chat screen for one peer by keeping a single ChatUiState in a StateFlow that the UI
 * observes. Incoming messages from this peer, finished sends and the screen's
 * notification-clearing call all go through refreshHistory, which reloads the whole history and
 * replaces only the messages field. Sends run inside runSend, which toggles isSending around the
 * work and turns failures into the screen's error text. The peer's name, avatar and friendship are
 * loaded once at construction. Messages can be selected and deleted from this device. Every
 * coroutine runs in viewModelScope, so all of them stop when the ViewModel is cleared. The nested
 * factory builds it from the application's shared repositories.
 */
package com.dalvebex.app.ui.chat

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.chat.ChatRepository
import com.dalvebex.app.data.location.LocationDisabledException
import com.dalvebex.app.data.location.LocationUnavailableException
import com.dalvebex.app.data.profile.ProfileRepository
import com.dalvebex.app.data.profile.UserDeletedException
import com.dalvebex.app.errorText
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.nearbyapp.R
import retrofit2.HttpException

class ChatViewModel(
    val peerUserId: Long,
    val chatRepository: ChatRepository,
    val profileRepository: ProfileRepository,
    val application: NearbyApplication,
) : ViewModel() {

    /**
     * Starts with empty history and no selection; the peer's deleted flag starts from
     * deletedUsers and is set later when the profile or a send finds the account gone.
     */
    internal val _uiState = MutableStateFlow(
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

    internal var historyJob: Job? = null

    /**
     * Each matching incoming message triggers a full reload rather than appending, so the list
     * always mirrors what loadHistory returns. The peer's profile is fetched once: name, avatars
     * and friendship; a deleted account clears the friendship and marks the peer deleted.
     */
    init {
        // Пришло сообщение от собеседника — перечитываем историю текущего диалога.
        chatRepository.incomingMessages
            .filter { it.peerUserId == peerUserId }
            .onEach { refreshHistory() }
            .launchIn(viewModelScope)
        viewModelScope.launch {
            runCatching { profileRepository.getProfile(peerUserId, true) }.onSuccess { p ->
                _uiState.update {
                    it.copy(
                        peerName = p.nickname.ifBlank { peerUserId.toString() },
                        peerAvatarUrl = p.avatarThumbUrl ?: p.avatarUrl,
                        peerAvatarLargeUrl = p.avatarUrl,
                        peerIsFriend = p.friendship == "friends",
                    )
                }
            }.onFailure { e ->
                if (e is UserDeletedException) _uiState.update { it.copy(peerIsFriend = false, peerDeleted = true) }
            }
        }
    }

    /**
     * While [owner] is at least started: clears this peer's notification, reloads the history and
     * marks the conversation read, and again for each message from the peer. Returns only when
     * the calling coroutine is cancelled.
     */
    suspend fun observe(owner: LifecycleOwner) {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            cancelNotificationAndRefresh()
            chatRepository.incomingMessages.filter { it.peerUserId == peerUserId }.collect { cancelNotificationAndRefresh() }
        }
    }

    fun refreshHistory() {
        // Предыдущую загрузку отменяем, чтобы устаревший результат не
        // перезаписал более свежий.
        historyJob?.cancel()
        // The new job replaces the old reference, and update keeps every field other than messages
        // unchanged.
        historyJob = viewModelScope.launch {
            val items = chatRepository.loadHistory(peerUserId)
            _uiState.update { it.copy(messages = items) }
        }
    }

    /** Запускает отправку в viewModelScope: пока она идёт, выставлен флаг
     *  isSending, после неё перечитываем историю. */
    fun runSend(send: suspend () -> Unit) {
        // errorMessage is cleared at the start of every send attempt.
        viewModelScope.launch {
            _uiState.update { it.copy(isSending = true, errorMessage = null) }
            try {
                send()
                refreshHistory()
                _uiState.update { it.copy(isSending = false) }
            } catch (e: HttpException) {
                if (e.code() == 410) {
                    // The peer's account is gone: remember it as deleted and drop its cached
                    // profile; no error is shown.
                    profileRepository.deletedUsers.add(peerUserId)
                    profileRepository.cache.remove(peerUserId)
                    profileRepository.persist()
                    _uiState.update { it.copy(isSending = false, errorMessage = null, peerIsFriend = false, peerDeleted = true) }
                } else {
                    _uiState.update { it.copy(isSending = false, errorMessage = errorText(application, e, SEND_ERRORS)) }
                }
            } catch (e: LocationDisabledException) {
                _uiState.update { it.copy(isSending = false, errorMessage = application.getString(R.string.error_location_disabled)) }
            } catch (e: LocationUnavailableException) {
                _uiState.update { it.copy(isSending = false, errorMessage = application.getString(R.string.error_location_unavailable)) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isSending = false, errorMessage = errorText(application, e, SEND_ERRORS)) }
            }
        }
    }

    /** Sends [text] to the peer; blank text (empty or only whitespace) sends nothing. */
    fun sendText(text: String) {
        if (!text.isBlank()) {
            // SendTextSuspendLambda is a compiled suspend block: it is started on this coroutine's
            // continuation and may return COROUTINE_SUSPENDED.
            runSend { suspendCoroutineUninterceptedOrReturn { SendTextSuspendLambda(this, text, null).invoke(it) } }
        }
    }

    /** Enters selection mode with nothing selected. */
    fun startSelecting() {
        _uiState.update { it.copy(selecting = true, selectedIds = emptySet()) }
    }

    /** Adds message [messageId] to the selection, or removes it if it is selected. */
    fun toggleSelected(messageId: Long) {
        _uiState.update { state ->
            val selected = if (messageId in state.selectedIds) state.selectedIds - messageId else state.selectedIds + messageId
            state.copy(selectedIds = selected)
        }
    }

    /**
     * Deletes the selected messages of this conversation from this device, clears the selection
     * (selection mode stays on) and reloads the history.
     */
    fun deleteSelected() {
        val ids = _uiState.value.selectedIds
        // An empty IN list would be invalid SQL, so an empty selection deletes nothing.
        if (ids.isNotEmpty()) {
            val placeholders = ids.joinToString(",") { "?" }
            chatRepository.historyStore.writableDatabase.delete(
                "messages",
                "peer_user_id = ? AND id IN ($placeholders)",
                arrayOf(peerUserId.toString(), *ids.map { it.toString() }.toTypedArray()),
            )
        }
        _uiState.update { it.copy(selectedIds = emptySet()) }
        refreshHistory()
    }

    /** Leaves selection mode and drops the selection. */
    fun stopSelecting() {
        // Leaves every other field as it was.
        _uiState.update {
            it.copy(
                selecting = false,
                selectedIds = emptySet(),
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

    private companion object {
        /** HTTP codes with their own send error: 403 wait for a reply, 429 too many new conversations. */
        val SEND_ERRORS = mapOf(403 to R.string.error_wait_reply, 429 to R.string.error_new_conversation_limit)
    }
}
