/*
 * Serializable version data whose defaults let keys missing from the payload decode as zero, an
 * empty string or an empty map.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionResponse(
    val latest: Int = 0,
    val latestName: String = "",
    val min: Int = 0,
    val url: String = "",
    val notes: Map<String, String> = emptyMap(),
)
