/*
 * Serializable bundle of one user's identity key, registration id and prekeys; the one-time prekey
 * may be null.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PreKeyBundleResponse(
    val userId: Long,
    val identityKey: String,
    val registrationId: Int,
    val signedPreKey: SignedPreKeyDto,
    val oneTimePreKey: OneTimePreKeyDto?,
    val kyberPreKey: KyberPreKeyDto
)
