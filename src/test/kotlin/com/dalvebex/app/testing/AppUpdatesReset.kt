/*
 * AppUpdates is a process-wide object: tests that look at its prompt start it afresh.
 */
package com.dalvebex.app.testing

import com.dalvebex.app.data.update.AppUpdates
import kotlinx.coroutines.flow.MutableStateFlow

/** Clears the update prompt and the hourly throttle. */
fun resetAppUpdates() {
    fun field(name: String) = AppUpdates::class.java.getDeclaredField(name).apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (field("_prompt").get(AppUpdates) as MutableStateFlow<AppUpdates.Prompt?>).value = null
    field("lastCheck").setLong(AppUpdates, 0L)
}
