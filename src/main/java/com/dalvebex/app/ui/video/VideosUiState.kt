/*
 * Immutable snapshot of the video screen: videos, compose stage, error.
 */
package com.dalvebex.app.ui.video

import com.dalvebex.app.data.network.dto.VideoResponse

data class VideosUiState(
    val videos: List<VideoResponse>,
    val compose: ComposeState,
    val errorMessage: String?,
)
