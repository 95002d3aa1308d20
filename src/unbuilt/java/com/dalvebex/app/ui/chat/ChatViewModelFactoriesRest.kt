/*
 * The two factories that were nested in ChatViewModel and wait for classes not built yet:
 * PeerProfileViewModel (ui/profile) and VideosViewModel (ui/video). Split from ChatViewModel.kt
 * when the chat view model was brought into the build; they belong back inside ChatViewModel once
 * those view models exist.
 */
package com.dalvebex.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.ui.profile.PeerProfileViewModel
import com.dalvebex.app.ui.video.VideosViewModel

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

class VideosFactory(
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
