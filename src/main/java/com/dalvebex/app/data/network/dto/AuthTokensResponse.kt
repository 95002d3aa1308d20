/*
 * Kotlinx-serialization data class carrying a user id with access and refresh token strings.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokensResponse(
    val userId: Long,
    val accessToken: String,
    val refreshToken: String,
)
