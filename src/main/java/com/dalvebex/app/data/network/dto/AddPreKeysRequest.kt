/*
 * Bundles one-time and Kyber prekeys for upload; the last-resort Kyber prekey may be null.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddPreKeysRequest(
    val oneTimePreKeys: List<OneTimePreKeyDto>,
    val kyberPreKeys: List<KyberPreKeyDto>,
    val lastResortKyberPreKey: KyberPreKeyDto?,
)
