/*
 * Decoded reply giving the new video's id and one upload target each for the video and its
 * thumbnail.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateVideoResponse(
    val id: String,
    val video: UploadTarget,
    val thumb: UploadTarget,
)
