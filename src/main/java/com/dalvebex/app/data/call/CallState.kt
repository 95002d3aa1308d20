package com.dalvebex.app.data.call

import androidx.annotation.StringRes

/** A snapshot of the call currently in progress (or idle). */
data class CallState(
    val phase: CallPhase = CallPhase.IDLE,
    val callId: String = "",
    val peerUserId: Long = 0L,
    val peerName: String = "",
    val peerAvatarUrl: String? = null,
    /** true for a video call. */
    val video: Boolean = false,
    /** true when this device dialled the call (caller), false when it was offered to this device. */
    val isOutgoing: Boolean = false,
    /** The peer's phone has confirmed it's ringing. */
    val peerRinging: Boolean = false,
    /** Millis timestamp of when the call connected; 0 until then. */
    val connectedAtMillis: Long = 0L,

    val micMuted: Boolean = false,
    val speakerOn: Boolean = false,
    /** Camera capture on/off. */
    val cameraOn: Boolean = false,
    /** Which camera the local preview is using — front vs back. */
    val frontCamera: Boolean = true,
    /** The remote peer is currently streaming video into the call. */
    val remoteVideo: Boolean = false,

    /** A user-facing failure reason, if any. */
    @StringRes val errorRes: Int? = null,
) {
    /** True unless the phase is [CallPhase.IDLE] or [CallPhase.ENDED]. */
    val isActive: Boolean get() = phase != CallPhase.IDLE && phase != CallPhase.ENDED
}
