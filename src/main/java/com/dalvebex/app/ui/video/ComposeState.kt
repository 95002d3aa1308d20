/*
 * Models a video moving from idle through processing and ready to uploading, with later states
 * carrying the prepared video and progress.
 */
package com.dalvebex.app.ui.video

import com.dalvebex.app.data.video.PreparedVideo

sealed interface ComposeState {
    data object Idle : ComposeState

    data class Processing(
        val progress: Float,
    ) : ComposeState

    data class Ready(
        val video: PreparedVideo,
    ) : ComposeState

    data class Uploading(
        val video: PreparedVideo,
        val progress: Float,
    ) : ComposeState
}
