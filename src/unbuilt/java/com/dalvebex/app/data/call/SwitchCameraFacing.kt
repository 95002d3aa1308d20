/*
 * Does nothing without a session; the switch callback writes the new facing into frontCamera.
 */
package com.dalvebex.app.data.call

import kotlinx.coroutines.flow.update

/** Toggles between front and rear camera capture. */
internal fun CallManager.switchCameraFacing() {
    val s = session ?: return
    s.switchCamera { front -> _state.update { it.copy(frontCamera = front) } }
}
