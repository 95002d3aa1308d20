/*
 * Gesture loops for a chat row, each following a single press from first down to release.
 * detectLongPress separates a click from a hold with an 800 ms window. detectDrag passes the down
 * event to the drag processor. detectTap reports press, cancel and release to a
 * PressGestureScopeImpl, then calls onTap.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.foundation.gestures.NoPressGesture
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.PressGestureScopeImpl
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.launchAwaitingReset
import androidx.compose.foundation.gestures.processDragGesture
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.detectLongPress(
    haptic: HapticFeedback,
    isPressed: MutableState<Boolean>,
    onClick: MutableState<() -> Unit>,
    onHold: MutableState<() -> Unit>,
) {
    awaitFirstDown()
    isPressed.value = true
    // The timeout returns null both on expiry and when waitForUpOrTimeout sees a cancel, so this
    // flag picks the branch below.
    val cancelled = Ref.BooleanRef()
    // Releasing within 800 ms is a click; still holding after that is a long press.
    val wasUp = withTimeoutOrNull(800L) {
        waitForUpOrTimeout(cancelled)
    }
    when {
        wasUp != null -> {
            wasUp.consume()
            onClick.value.invoke()
            isPressed.value = false
        }
        // The press was cancelled within the window, so neither callback runs.
        cancelled.element -> isPressed.value = false
        else -> {
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onHold.value.invoke()
            // This waits out the rest of the hold and consumes the release, so the finger lifting
            // fires no click.
            waitForUpOrCancellation(PointerEventPass.Main)?.consume()
            isPressed.value = false
        }
    }
}

suspend fun AwaitPointerEventScope.detectDrag(
    dragStart: Any,
    dragCheck: Any,
    dragUpdate: Any,
    dragEnd: Any,
    dragCancel: Any,
) {
    // Because requireUnconsumed is false and the pass is Initial, a drag can start even when a
    // child has already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    processDragGesture(down, dragStart as (Offset) -> Unit, dragCheck as () -> Boolean, dragUpdate as (PointerInputChange, Offset) -> Unit, dragEnd as () -> Unit, dragCancel as () -> Unit)
}

suspend fun AwaitPointerEventScope.detectTap(
    onTap: (Offset) -> Unit,
    onPress: suspend PressGestureScope.(Offset) -> Unit,
    tapScope: PressGestureScopeImpl,
    scope: CoroutineScope,
) {
    // reset runs in its own job, and the later onPress, cancel and release calls are launched
    // through launchAwaitingReset so they run after it.
    val job = scope.launch {
        tapScope.reset()
    }
    val down = awaitFirstDown()
    down.consume()
    // NoPressGesture marks "no press handler", so no press coroutine is launched for it.
    if (onPress !== NoPressGesture) {
        scope.launchAwaitingReset(job) { tapScope.onPress(down.position) }
    }
    val up = waitForUpOrCancellation(PointerEventPass.Main)
    if (up == null) {
        scope.launchAwaitingReset(job) { tapScope.cancel() }
    } else {
        up.consume()
        scope.launchAwaitingReset(job) { tapScope.release() }
        onTap(up.position)
    }
}
