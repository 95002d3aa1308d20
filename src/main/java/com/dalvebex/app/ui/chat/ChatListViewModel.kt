/*
 * Pairs each conversation summary with its peer's profile and publishes the rows as one StateFlow
 * snapshot. Loading starts at construction and reruns on every incoming message and each time the
 * list is shown (observe), each run cancelling the previous one. Display names fall back from a
 * deleted-user label, to the nickname, to the numeric user id. Deleting a conversation removes its
 * messages and row from the history store and its notification.
 */
package com.dalvebex.app.ui.chat

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.chat.ChatRepository
import com.dalvebex.app.data.chat.ConversationSummary
import com.dalvebex.app.data.network.dto.ProfileResponse
import com.dalvebex.app.data.profile.ProfileRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.nearbyapp.R

/**
 * Chat-list ViewModel: holds the conversations, refreshes on incoming messages, and resolves
 * peer nicknames from profile state, flagging accounts that no longer exist.
 */
class ChatListViewModel(
    private val chatRepository: ChatRepository,
    private val profileRepository: ProfileRepository,
    private val application: NearbyApplication,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ChatListUiState(emptyList()))
    val uiState = _uiState.asStateFlow()

    // Last in-flight reload; a newer one cancels it so a stale result can't
    // overwrite a later one.
    private var refreshJob: Job? = null

    init {
        refresh()
        // Every incoming message triggers a full reload, not a per-row update; collection lasts as
        // long as viewModelScope.
        chatRepository.incomingMessages.onEach { refresh() }.launchIn(viewModelScope)
    }

    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            // Profiles are fetched one at a time, in conversation order, inside this coroutine, so
            // a cancelled run stops before publishing. A failed fetch (a deleted account among
            // them) leaves the row without a profile.
            val rows = chatRepository.conversations().map { row(it, runCatching { profileRepository.getProfile(it.peerUserId) }.getOrNull()) }
            ensureActive()
            _uiState.value = ChatListUiState(rows)
        }
    }

    /** Reloads the rows; the list calls it each time it is shown. */
    fun observe() = refresh()

    /**
     * Deletes the conversation with [peerUserId] from this device: its messages and its
     * conversation row in one transaction, and its notification; the row leaves the list at once.
     */
    fun deleteConversation(peerUserId: Long) {
        // A reload in flight could otherwise publish the deleted row again.
        refreshJob?.cancel()
        val db = chatRepository.historyStore.writableDatabase
        db.beginTransaction()
        try {
            db.delete("messages", "peer_user_id = ?", arrayOf(peerUserId.toString()))
            db.delete("conversations", "peer_user_id = ?", arrayOf(peerUserId.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Notification ids are the peer id modulo 10^9.
        NotificationManagerCompat.from(application).cancel((peerUserId % 1_000_000_000L).toInt())
        _uiState.update { state -> ChatListUiState(state.conversations.filter { it.peerUserId != peerUserId }) }
    }

    fun row(s: ConversationSummary, profile: ProfileResponse?): ConversationRow {
        val uid = s.peerUserId
        // Deletion overrides any loaded profile, so such rows get the localized label and no
        // avatar.
        if (uid in profileRepository.deletedUsers) {
            return ConversationRow(s, application.getString(R.string.deleted_user), null, deleted = true)
        }
        return if (profile == null) {
            ConversationRow(s, uid.toString(), null, deleted = false)
        } else {
            // A blank nickname shows the id instead: peer 42 with nickname " " displays "42". The
            // thumbnail is preferred over the full avatar.
            ConversationRow(
                s, profile.nickname.ifBlank { uid.toString() },
                profile.avatarThumbUrl ?: profile.avatarUrl, deleted = false,
            )
        }
    }

    /**
     * modelClass is not checked; every request returns a ChatListViewModel built from the
     * application's repositories.
     */
    class Factory(private val application: NearbyApplication) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>) =
            ChatListViewModel(application.chatRepository, application.profileRepository, application) as T
    }
}
