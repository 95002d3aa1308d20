/*
 * Request body carrying a single refresh token, encoded through kotlinx serialization.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
