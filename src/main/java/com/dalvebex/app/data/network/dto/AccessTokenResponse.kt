/*
 * Holds the access token decoded from a serialized network response body.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AccessTokenResponse(val accessToken: String)
