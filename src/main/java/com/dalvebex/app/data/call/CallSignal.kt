/*
 * Defines the serializable message two devices exchange to set up or end a call, where `kind`
 * holds one of the companion constants. `video` and `sdp` have defaults, so an offer without a
 * session description still builds and serializes.
 */
package com.dalvebex.app.data.call

import kotlinx.serialization.Serializable

/**
 * Messages exchanged between two devices while setting up a call (or tearing one down).
 *
 * `sdp` holds the session description that goes with the message, if any.
 */
@Serializable
data class CallSignal(
    val callId: String,
    val kind: String,
    val video: Boolean = false,
    val sdp: String? = null,
) {
    /**
     * `kind` is a plain String, so these values must be matched exactly. Any other text still
     * deserializes without error.
     */
    companion object {
        /** Caller → callee: start a call; flagged video when `video == true`. */
        const val OFFER = "offer"

        /** Callee → caller: call accepted; `sdp` is the answer. */
        const val ANSWER = "answer"

        /** Callee → caller: call declined. */
        const val REJECT = "reject"

        /** Either side → other: end an established (or abort a ringing) call. */
        const val HANGUP = "hangup"

        /** Callee → caller: "the phone is ringing". */
        const val RINGING = "ringing"

        /** The callee is already on another call, so this one can't happen. */
        const val BUSY = "busy"
    }
}
