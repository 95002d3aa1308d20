/*
 * One nearby user, decoded with kotlinx.serialization, with distance, online state and avatar
 * links.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Only avatarThumbUrl may be missing from the JSON, since it defaults to null; avatarUrl has no
 * default, so its key must be present, though its value may be null.
 */
@Serializable
data class NearbyUserResponse(
    val userId: Long,
    val nickname: String,
    val avatarUrl: String?,
    val avatarThumbUrl: String? = null,
    val distanceKm: Double,
    val isOnline: Boolean,
    val lastSeenAt: String
)
