/*
 * Upload and bundle form of a signed EC pre-key: Base64 public key and identity signature.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SignedPreKeyDto(
    val keyId: Int,
    val publicKey: String,
    val signature: String,
)
