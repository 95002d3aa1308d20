/*
 * Carries the IDs of messages to acknowledge, serialized as a request body.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AckRequest(val messageIds: List<Long>)
