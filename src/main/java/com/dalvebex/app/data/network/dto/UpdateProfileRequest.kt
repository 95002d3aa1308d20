/*
 * Body of PUT v1/users/me/profile: the editable profile fields.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val nickname: String,
    val bio: String,
    val phone: String,
    val address: String,
    val homepage: String,
)
