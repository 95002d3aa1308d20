/*
 * Serializable video record; no field has a default, so decoding fails if any field is missing.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class VideoResponse(
    val id: String,
    val videoUrl: String,
    val thumbUrl: String,
    val caption: String,
    val durationMs: Int,
    val width: Int,
    val height: Int,
    val createdAt: String,
)
