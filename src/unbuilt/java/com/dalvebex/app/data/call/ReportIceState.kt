/*
 * Forwards a call's ICE connection state to onIceState without any filtering or conversion.
 */
package com.dalvebex.app.data.call

import org.webrtc.PeerConnection

/** Reports current ICE connectivity state into state flow. */
internal fun CallManager.reportIceState(callId: String, ice: PeerConnection.IceConnectionState) {
    onIceState(callId, ice)
}
