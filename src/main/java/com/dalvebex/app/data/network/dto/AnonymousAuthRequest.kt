/*
 * Serializable request body holding a nullable userId and a required secret; every later field
 * defaults to null when left out.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AnonymousAuthRequest(
    val userId: Long?,
    val secret: String,
    val challenge: String? = null,
    val integrityToken: String? = null,
    val pow: String? = null,
    val clientNote: String? = null,
)
