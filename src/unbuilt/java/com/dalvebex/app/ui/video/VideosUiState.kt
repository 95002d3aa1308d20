/*
 * Immutable snapshot of the video screen: videos, compose stage, error.
 */
package com.dalvebex.app.ui.video

data class VideosUiState(
    val videos: List<NearbyVideo>,
    val compose: ComposeState,
    val errorMessage: String?,
)
