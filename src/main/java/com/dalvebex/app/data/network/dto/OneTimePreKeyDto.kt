/*
 * Upload and bundle form of a one-time EC pre-key (Base64 public key).
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class OneTimePreKeyDto(
    val keyId: Int,
    val publicKey: String,
)
