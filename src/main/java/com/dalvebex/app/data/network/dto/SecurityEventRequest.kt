/*
 * Serializable network body holding an event type string and a nullable peer user id.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SecurityEventRequest(val type: String, val peerUserId: Long?)
