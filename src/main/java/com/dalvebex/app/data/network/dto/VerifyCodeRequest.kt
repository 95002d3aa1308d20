/*
 * Serializable body where email and code are required, while secret may be absent and then
 * defaults to null.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class VerifyCodeRequest(
    val email: String,
    val code: String,
    val secret: String? = null,
)
