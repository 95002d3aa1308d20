/*
 * Serializable network body pairing an email address with a locale string.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RequestCodeRequest(val email: String, val locale: String)
