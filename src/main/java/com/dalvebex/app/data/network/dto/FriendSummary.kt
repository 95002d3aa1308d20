/*
 * One row of v1/friends and v1/friends/requests: a user and the avatar paths to show.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FriendSummary(
    val userId: Long,
    val nickname: String,
    val avatarUrl: String? = null,
    val avatarThumbUrl: String? = null,
)
