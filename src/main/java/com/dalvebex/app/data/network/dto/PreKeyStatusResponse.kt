/*
 * Serializable counts of one-time and Kyber prekeys, and whether a last-resort Kyber key exists.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PreKeyStatusResponse(
    val oneTimePreKeys: Int,
    val kyberPreKeys: Int,
    val hasLastResortKyberKey: Boolean
)
