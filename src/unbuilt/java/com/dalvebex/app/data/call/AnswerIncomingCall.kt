/*
 * Answers an incoming call: a new session takes the caller's offer, adds local media and publishes
 * its camera flags into state, then sends the answer and starts the connect timeout.
 */
package com.dalvebex.app.data.call

import android.util.Log
import kotlinx.coroutines.flow.update

/** Answers the pending incoming call: attaches local media/tracks and creates WebRTC answer. */
internal suspend fun CallManager.answerIncomingCall(
    callId: String, offer: String, current: CallState, canCaptureCamera: Boolean,
) {
    try {
        val session = newSession()
        // The remote offer must be set before the answer can be created from it.
        session.setRemoteOffer(offer)
        session.addLocalMedia(current.video && canCaptureCamera, current.video)
        _state.update { s ->
            s.copy(hasCamera = session.hasCamera, frontCamera = session.frontCamera)
        }
        val answer = session.createAnswer()
        chatRepository.sendCallSignal(
            current.peerUserId, CallSignal(callId, "answer", current.video, answer), urgent = false,
        )
        startConnectTimeout(callId)
    } catch (e: Exception) {
        if (!isCurrent(callId)) return
        Log.w("CallManager", "answering failed", e)
        sendSignal("hangup")
        finish(Outcome.FAILED, errorFor(e))
    }
}
