/*
 * Upload and bundle form of a signed Kyber pre-key: Base64 public key and identity signature.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class KyberPreKeyDto(
    val keyId: Int,
    val publicKey: String,
    val signature: String,
)
