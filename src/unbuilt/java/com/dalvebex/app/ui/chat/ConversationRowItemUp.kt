/*
 * Pointer-input helpers that wait for a release while recording whether the press was cancelled,
 * and that keep reporting whether each event comes from touch rather than a mouse or touchpad.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.selection.isMouseOrTouchPad
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

suspend fun AwaitPointerEventScope.waitForUpOrTimeout(cancelled: Ref.BooleanRef): PointerInputChange? {
    val change = waitForUpOrCancellation(PointerEventPass.Main)
    // A null result means cancellation. Recording it lets a caller wrapping this in a timeout tell
    // a cancel apart from a timeout, since both give null.
    if (change == null) {
        cancelled.element = true
    }
    return change
}

suspend fun AwaitPointerEventScope.trackTouchMode(textFieldSelectionState: TextFieldSelectionState) {
    while (true) {
        // The Initial pass updates the mode before children see the event. The loop runs until its
        // coroutine is cancelled.
        val lastEvent = awaitPointerEvent(PointerEventPass.Initial)
        textFieldSelectionState.inTouchMode = !isMouseOrTouchPad(lastEvent)
    }
}

suspend fun AwaitPointerEventScope.trackTouchModeChanges(onChange: (Boolean) -> Unit) {
    while (true) {
        val lastEvent = awaitPointerEvent(PointerEventPass.Initial)
        onChange(!isMouseOrTouchPad(lastEvent))
    }
}

suspend fun AwaitPointerEventScope.waitForUp(pass: PointerEventPass): PointerInputChange? =
    waitForUpOrCancellation(pass)
