/*
 * Wraps one MutableState as a zero-argument callback whose classId picks either a write of false,
 * true or null, or a read. The reads build lazy list or grid content from a stored scope lambda,
 * produce an item provider from a stored factory, or return a Boolean or LayoutCoordinates.
 */
package com.dalvebex.app

import androidx.compose.foundation.internal.throwIllegalStateExceptionForNullCheck
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

class MainActivityLambda24(
    val state: MutableState<Any?>,
    val classId: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> state.value = false
            1 -> return (state.value as Function1<LazyListScope, Unit>).let { LazyListIntervalContent(it) }
            2 -> return (state.value as Function1<LazyGridScope, Unit>).let { LazyGridIntervalContent(it) }
            3 -> return (state.value as Function0<*>).invoke() as LazyLayoutItemProvider
            4 -> return state.value as Boolean
            // Ids 5 to 7 require coordinates and throw IllegalStateException when the state holds
            // null, while id 8 returns null as is.
            5, 6, 7 -> return state.value as LayoutCoordinates?
                ?: throwIllegalStateExceptionForNullCheck("Required value was null.")
            8 -> return state.value as LayoutCoordinates?
            9 -> state.value = null
            10 -> state.value = false
            11 -> state.value = true
            12 -> state.value = false
            13 -> state.value = true
            14 -> state.value = false
            15, 16, 17 -> state.value = null
            18 -> state.value = false
            19 -> state.value = true
            20 -> state.value = null
            21, 22 -> state.value = false
            23 -> state.value = null
            24, 25 -> state.value = false
            26, 27 -> state.value = null
            else -> state.value = false
        }
        // Every write branch reaches this line, so setters return Unit while readers return their
        // own value.
        return Unit
    }
}
