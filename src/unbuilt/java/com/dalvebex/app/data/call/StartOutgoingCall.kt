/*
 * Places an outgoing call: a new session adds local media, its camera flags go into state, and the
 * offer is sent as an urgent signal. A 45-second timer then ends an unanswered call, while setup
 * errors end it without sending a hangup.
 */
package com.dalvebex.app.data.call

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Initiates outgoing call flow after permission resolution and peer selection. */
internal suspend fun CallManager.startOutgoingCall(
    video: Boolean, canCaptureCamera: Boolean, peerUserId: Long, callId: String,
) {
    try {
        val session = newSession()
        session.addLocalMedia(video && canCaptureCamera, video)
        _state.update { s -> s.copy(hasCamera = session.hasCamera, frontCamera = session.frontCamera) }
        val offer = session.createOffer()
        chatRepository.sendCallSignal(peerUserId, CallSignal(callId, "offer", video, offer), urgent = true)
        // Hang up if the peer has not answered within 45 seconds.
        timeoutJob = scope.launch {
            delay(RING_TIMEOUT_MS)
            // Both checks are needed because the call may have been replaced, or may have left the
            // OUTGOING phase, before the timer fires.
            if (isCurrent(callId) && _state.value.phase == CallPhase.OUTGOING) {
                sendSignal("hangup")
                finish(Outcome.NO_ANSWER)
            }
        }
    } catch (e: Exception) {
        if (!isCurrent(callId)) return // call is no longer the current one
        Log.w("CallManager", "outgoing call setup failed", e)
        // Report the failure reason along with the outcome.
        finish(Outcome.FAILED, errorFor(e))
    }
}
