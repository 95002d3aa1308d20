/*
 * Reply of POST v1/messages: the id the server gave the message.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(val messageId: Long)
