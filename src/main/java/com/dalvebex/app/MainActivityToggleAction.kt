/*
 * Acts as a callback that changes two shared MutableState holders, with classId choosing the
 * effect.
 */
package com.dalvebex.app

import androidx.compose.runtime.MutableState

internal class MainActivityToggleAction(
    private val classId: Byte,
    private val first: MutableState<Any?>,
    private val second: MutableState<Any?>,
) : Function0<Unit> {
    override fun invoke() {
        // Id 0 clears the first state if set, else the second; other ids swap the two flags.
        when (classId.toInt()) {
            // Example: first 5 and second 9 leaves first null and second 9; a second call then
            // clears second.
            0 -> {
            if (first.value != null) {
                first.value = null
            } else {
                second.value = null
            }
        }
    
            else -> {
                // These are fixed values, so repeated calls give the same result.
                first.value = false
                second.value = true
            }
        }
    }
}
