/*
 * Keeps one user's video screen state in a StateFlow seeded from the repository cache.
 * cancelCompose and fail both delete any recorded file held by a Ready or Uploading stage, then
 * return compose to Idle.
 */
package com.dalvebex.app.ui.video

import androidx.lifecycle.ViewModel
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.video.VideoRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class VideosViewModel(
    private val userId: Long,
    private val repository: VideoRepository,
    private val application: NearbyApplication,
) : ViewModel() {

    /**
     * Starts from the cached list for userId, or an empty list when none is cached.
     */
    private val _uiState = MutableStateFlow(
        VideosUiState(
            videos = repository.cache[userId] ?: emptyList(),
            compose = ComposeState.Idle,
            errorMessage = null,
        ),
    )
    val uiState: StateFlow<VideosUiState> = _uiState.asStateFlow()

    private var composeJob: Job? = null

    fun cancelCompose() {
        // A null job makes this a no-op; the cleanup below still runs.
        composeJob?.cancel()
        // Если запись уже прошла, но юзер отменил выкладку — подчистим файл.
        (_uiState.value.compose as? ComposeState.Ready)?.video?.file?.delete()
        (_uiState.value.compose as? ComposeState.Uploading)?.video?.file?.delete()
        _uiState.update { it.copy(compose = ComposeState.Idle) }
    }

    fun fail(message: String) {
        (_uiState.value.compose as? ComposeState.Ready)?.video?.file?.delete()
        (_uiState.value.compose as? ComposeState.Uploading)?.video?.file?.delete()
        // Unlike cancelCompose, composeJob is not cancelled here.
        _uiState.update { it.copy(compose = ComposeState.Idle, errorMessage = message) }
    }

    override fun onCleared() {
        // Reuses the cancel cleanup so an unposted recording is deleted with the ViewModel.
        cancelCompose()
    }
}
