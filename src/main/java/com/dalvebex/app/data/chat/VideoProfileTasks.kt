/*
 * The tasks that use the video and profile classes: video probing
 * (data/video/VideoProcessor) and filling the profile form (ui/profile/MyProfileUiState and
 * toForm). Each class packages one suspend task that takes a CoroutineScope and never reads it.
 */
package com.dalvebex.app.data.chat

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.dalvebex.app.data.video.VideoProcessor
import com.dalvebex.app.ui.profile.MyProfileUiState
import com.dalvebex.app.ui.profile.ProfileForm
import com.dalvebex.app.ui.profile.toForm

import kotlinx.coroutines.CoroutineScope

/** Probes [uri] with [processor]. */
internal class VideoProcessorWork(val processor: VideoProcessor, val uri: Uri) :
    suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = processor.probe(uri)
}

/** Fills [form] from the loaded profile, if any. */
internal class ProfileFormFillWork(
    val uiState: MyProfileUiState,
    val form: MutableState<ProfileForm>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val profile = uiState.profile
        // A null profile leaves the form as it was.
        if (profile != null) form.value = profile.toForm()
    }
}
