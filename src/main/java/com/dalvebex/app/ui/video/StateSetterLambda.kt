/*
 * Writes a fixed value into a shared nullable Boolean state when invoked, and classId picks the
 * value: 0 and 1 set true, 2 and 4 set false, and every other id sets null.
 */
package com.dalvebex.app.ui.video

import androidx.compose.runtime.MutableState

import kotlin.Unit

public class StateSetterLambda(

    private val state: MutableState<Boolean?>,

    private val classId: Byte,

) : Function0<Unit> {

    public override fun invoke() {

      when(classId.toInt()) {
        0 -> {
          state.value = true
        }

        1 -> {
          state.value = true
        }

        2 -> {
          state.value = false
        }

        3 -> {
          state.value = null
        }

        4 -> {
          state.value = false
        }

        5 -> {
          state.value = null
        }

        else -> {
          state.value = null
        }

      }

    }

}
