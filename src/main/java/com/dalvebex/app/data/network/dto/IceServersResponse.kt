/*
 * Reply of v1/calls/ice-servers: the STUN/TURN servers a call session may use.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class IceServersResponse(val iceServers: List<IceServerDto>)

/** One ICE server; username and credential are present only for TURN. */
@Serializable
data class IceServerDto(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
