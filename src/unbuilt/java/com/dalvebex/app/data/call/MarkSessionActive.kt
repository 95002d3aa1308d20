/*
 * Sets sessionActive only while callId is still the current call; stale ids change nothing.
 */
package com.dalvebex.app.data.call

import kotlinx.coroutines.flow.update

/** Marks the session active if the call is still the current one. */
internal fun CallManager.markSessionActive(callId: String) {
    if (isCurrent(callId)) _state.update { it.copy(sessionActive = true) }
}
