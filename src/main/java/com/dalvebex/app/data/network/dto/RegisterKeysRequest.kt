/*
 * Request body bundling an identity key, a registration id and prekey sets.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Only the last-resort Kyber prekey may be null.
 */
@Serializable
data class RegisterKeysRequest(
    val identityKey: String,
    val registrationId: Int,
    val signedPreKey: SignedPreKeyDto,
    val oneTimePreKeys: List<OneTimePreKeyDto>,
    val kyberPreKeys: List<KyberPreKeyDto>,
    val lastResortKyberPreKey: KyberPreKeyDto?,
)
