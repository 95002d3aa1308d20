/*
 * Keeps one user's video screen state in a StateFlow seeded from the repository cache: refreshes
 * the list, prepares a picked or recorded video, publishes it with upload progress and deletes
 * videos.
 * cancelCompose and fail both delete any recorded file held by a Ready or Uploading stage, then
 * return compose to Idle.
 */
package com.dalvebex.app.ui.video

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.video.VideoProcessor
import com.dalvebex.app.data.video.VideoRepository
import com.dalvebex.app.data.video.VideoTooLargeException
import com.dalvebex.app.errorText
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.nearbyapp.R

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

    /** Replaces the list with the server's; a failed request keeps the videos already shown. */
    suspend fun refresh() {
        runCatching { repository.list(userId) }
            .onSuccess { list -> _uiState.update { it.copy(videos = list) } }
    }

    /**
     * Compresses [uri] for posting, replacing any compose in progress: Processing with progress,
     * then Ready, or Idle with the too-large or processing error.
     */
    fun prepare(uri: Uri) {
        composeJob?.cancel()
        composeJob = viewModelScope.launch {
            _uiState.update { it.copy(compose = ComposeState.Processing(0f), errorMessage = null) }
            try {
                val video = VideoProcessor(application).prepare(uri) { p ->
                    _uiState.update { it.copy(compose = ComposeState.Processing(p)) }
                }
                _uiState.update { it.copy(compose = ComposeState.Ready(video)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: VideoTooLargeException) {
                fail(application.getString(R.string.video_error_too_large))
            } catch (e: Exception) {
                fail(application.getString(R.string.video_error_process))
            }
        }
    }

    /**
     * Uploads the Ready video with [caption] (ignored in any other stage), showing Uploading
     * progress; the published video is appended to the list.
     */
    fun publish(caption: String) {
        val ready = _uiState.value.compose as? ComposeState.Ready ?: return
        composeJob = viewModelScope.launch {
            _uiState.update { it.copy(compose = ComposeState.Uploading(ready.video, 0f), errorMessage = null) }
            try {
                val published = repository.publish(userId, ready.video, caption) { p ->
                    // Only an upload still in progress takes the new fraction.
                    _uiState.update {
                        if (it.compose is ComposeState.Uploading) it.copy(compose = ComposeState.Uploading(ready.video, p)) else it
                    }
                }
                _uiState.update { it.copy(videos = it.videos + published, compose = ComposeState.Idle) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(application.errorText(e, emptyMap()))
            }
        }
    }

    /** Deletes video [id] on the server, then from the list; a failure shows its error. */
    fun delete(id: String) {
        viewModelScope.launch {
            try {
                repository.delete(userId, id)
                _uiState.update { it.copy(videos = it.videos.filterNot { v -> v.id == id }) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(errorMessage = application.errorText(e, emptyMap())) }
            }
        }
    }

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

    /** Creates the model for [peerUserId]'s videos on the application's repository. */
    class Factory(
        private val peerUserId: Long,
        private val application: NearbyApplication,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = VideosViewModel(
            peerUserId,
            application.videoRepository,
            application,
        ) as T
    }
}
