/*
 * Holds the profile screen state for one peer as a read-only StateFlow. It starts from a fixed
 * PeerProfileUiState and is filled from ProfileRepository.load when the view model is created,
 * once the app's sign-in ([signedIn]) has finished.
 * The relationship actions go through act, which launches them in viewModelScope (so they end when
 * the view model is cleared) and loads the profile again after each one.
 */
package com.dalvebex.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.profile.ProfileRepository
import com.dalvebex.app.data.profile.UserDeletedException
import com.dalvebex.app.errorText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.nearbyapp.R

class PeerProfileViewModel(
    private val peerUserId: Long,
    private val profileRepository: ProfileRepository,
    private val application: NearbyApplication,
    signedIn: suspend () -> Unit,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PeerProfileUiState(null, true, false, null))
    val uiState: StateFlow<PeerProfileUiState> = _uiState.asStateFlow()

    init {
        act(signedIn)
    }

    /**
     * Runs [function] (a relationship call), then loads the peer again; isActing is set meanwhile
     * and a failure of either step becomes errorMessage.
     */
    fun act(function: suspend () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isActing = true, errorMessage = null) }
            try {
                function()
                val profile = profileRepository.load(peerUserId)
                _uiState.update { it.copy(profile = profile) }
            } catch (e: Exception) {
                val message = if (e is UserDeletedException) application.getString(R.string.deleted_user) else application.errorText(e, emptyMap())
                _uiState.update { it.copy(errorMessage = message) }
            }
            _uiState.update { it.copy(isLoading = false, isActing = false) }
        }
    }

    /** Asks the peer to be friends. */
    fun addFriend() = act { profileRepository.requestFriend(peerUserId) }

    /** Accepts the peer's friend request. */
    fun acceptFriend() = act { profileRepository.acceptFriend(peerUserId) }

    /** Rejects the peer's friend request. */
    fun rejectFriend() = act { profileRepository.rejectFriend(peerUserId) }

    /** Ends the friendship. */
    fun unfriend() = act { profileRepository.unfriend(peerUserId) }

    /** Blocks the peer (which also ends a friendship). */
    fun block() = act { profileRepository.block(peerUserId) }

    /** Unblocks the peer. */
    fun unblock() = act { profileRepository.unblockUser(peerUserId) }

    /**
     * Builds the view model of [peerUserId]'s profile from the application's repositories; its
     * first load waits for [signedIn].
     */
    class Factory(
        private val peerUserId: Long,
        private val application: NearbyApplication,
        private val signedIn: suspend () -> Unit = {},
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PeerProfileViewModel(peerUserId, application.profileRepository, application, signedIn) as T
    }
}
