/*
 * Where one part of a new video goes: a PUT URL and the headers to send with it.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UploadTarget(
    val uploadUrl: String,
    val headers: Map<String, String> = emptyMap(),
)
