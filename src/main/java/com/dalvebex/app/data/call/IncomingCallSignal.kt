package com.dalvebex.app.data.call

/** A call signal received from another user. */
data class IncomingCallSignal(
    val fromUserId: Long,
    val signal: CallSignal,
    /** How many millis ago this signal was sent. */
    val ageMillis: Long,
)
