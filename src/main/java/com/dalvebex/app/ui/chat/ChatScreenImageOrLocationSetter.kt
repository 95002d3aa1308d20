/*
 * Stores a picked image or location in one shared state: classId 0 casts the value to ByteArray
 * and any other classId casts it to SharedLocation, so a mismatched value throws
 * ClassCastException.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dalvebex.app.data.chat.SharedLocation

internal class ChatScreenImageOrLocationSetter(
    private val state: MutableState<Any?>,
    private val classId: Byte,
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        when (this.classId.toInt()) {
            0 -> state.value = (value as ByteArray)
            else -> state.value = (value as SharedLocation)
        }
    }
}
