/*
 * Serializable user profile payload carrying identity, avatar links, online state, optional
 * contact fields, and friendship and block flags.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, and then take those defaults.
 */
@Serializable
data class ProfileResponse(
    val userId: Long,
    val nickname: String,
    val avatarUrl: String?,
    val avatarThumbUrl: String? = null,
    val isOnline: Boolean,
    val bio: String?,
    val phone: String?,
    val address: String?,
    val homepage: String?,
    val friendship: String = "none",
    val blockedByMe: Boolean = false,
)
