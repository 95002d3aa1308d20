/*
 * Holds the profile screen state for one peer as a read-only StateFlow. It starts from a fixed
 * PeerProfileUiState and is filled from ProfileRepository.load once, when the view model is
 * created. Later actions go through act, which launches them in viewModelScope so they end when
 * the view model is cleared.
 */
package com.dalvebex.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.profile.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PeerProfileViewModel(
    private val peerUserId: Long,
    private val profileRepository: ProfileRepository,
    private val application: NearbyApplication,
) : ViewModel() {

    private val _uiState = MutableStateFlow(PeerProfileUiState(null, true, false, null))
    val uiState: StateFlow<PeerProfileUiState> = _uiState.asStateFlow()

    init {
        // The peer is loaded only here, so each view model instance fetches its profile once.
        viewModelScope.launch { _uiState.runTracked { peer = profileRepository.load(peerUserId) } }
    }

    // Runs the given suspending action in the view model scope.
    fun act(function: suspend () -> Unit) {
        viewModelScope.launch { function() }
    }

    // Applies a mutation to the peer's relation through the repository.
    fun block(action: PeerMutationAction) {
        act { profileRepository.mutate(peerUserId, action) }
    }
}
