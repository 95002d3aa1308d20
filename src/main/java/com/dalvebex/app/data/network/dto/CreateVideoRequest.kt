/*
 * Serializable request body giving a new video's caption, millisecond duration, dimensions, and
 * video and thumbnail byte counts.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateVideoRequest(
    val caption: String,
    val durationMs: Int,
    val width: Int,
    val height: Int,
    val videoBytes: Long,
    val thumbBytes: Long,
)
