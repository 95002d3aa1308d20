package com.dalvebex.app.ui.call

/**
 * Call controls, bundled into one holder.
 */
data class CallActions(
    val onAnswer: () -> Unit,
    val onDecline: () -> Unit,
    val onHangup: () -> Unit,
    val onToggleMute: () -> Unit,
    val onToggleSpeaker: () -> Unit,
    val onToggleCamera: () -> Unit,
    val onSwitchCamera: () -> Unit,
)
