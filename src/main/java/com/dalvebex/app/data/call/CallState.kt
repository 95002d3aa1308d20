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

/**
 * A call's length as "mm:ss", or "h:mm:ss" from an hour on (the call screen's timer and the call-log line).
 * Negative input clamps to 0 ("00:00"); 75,000 ms → "01:15"; 3,725,000 ms → 3725 s → 1 h,
 * 2 min, 5 s → "1:02:05".
 */
fun formatDuration(millis: Long): String {
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}
