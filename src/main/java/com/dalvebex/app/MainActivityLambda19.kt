/*
 * Provides one MutableState-bound callback whose byte id picks how an incoming value updates the
 * state. Most ids store the value, a filtered string or an edited ProfileForm. Ids 1 and 2 instead
 * treat the state as holding a function and forward the value to it. Every branch returns Unit
 * except id 1, which returns the function's result as a Float.
 */
package com.dalvebex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

import com.dalvebex.app.ui.profile.ProfileForm

class MainActivityLambda19(
    @JvmField val state: MutableState<Any?>,
    @JvmField val id: Byte
) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        when (id.toInt()) {
            0 -> {
                state.value = value as Long
                return Unit
            }
            1 -> {
                // The stored function must return a Number. Its result is converted with toFloat,
                // so an Int or Double result works too.
                return ((state.value as Function1<Any?, Any?>).invoke(value as Float) as Number).toFloat()
            }
            2 -> {
                (state.value as Function1<Any?, Any?>).invoke(value as Offset)
                return Unit
            }
            3 -> {
                // Ids 3 to 6 behave identically, each replacing the state with the latest
                // LayoutCoordinates.
                state.value = value as LayoutCoordinates
                return Unit
            }
            4 -> {
                state.value = value as LayoutCoordinates
                return Unit
            }
            5 -> {
                state.value = value as LayoutCoordinates
                return Unit
            }
            6 -> {
                state.value = value as LayoutCoordinates
                return Unit
            }
            7 -> {
                // Only gaining focus clears the flag; losing focus leaves the state as it was.
                if ((value as FocusState).isFocused) {
                    state.value = false
                }
                return Unit
            }
            8 -> {
                // Keep only the digits of the input.
                val text = value as String
                // For example, "a1-b2" becomes "12", and an empty or digit-free input stores an
                // empty string. Character.isDigit also accepts Unicode digits beyond 0-9.
                val sb = StringBuilder()
                for (i in 0 until text.length) {
                    val c = text[i]
                    if (Character.isDigit(c)) {
                        sb.append(c)
                    }
                }
                state.value = sb.toString()
                return Unit
            }
            9 -> {
                // Ids 9 to 13 each replace one field of the form, in the order nickname, bio,
                // phone, address, homepage.
                state.value = (state.value as ProfileForm).copy(nickname = value as String)
                return Unit
            }
            10 -> {
                state.value = (state.value as ProfileForm).copy(bio = value as String)
                return Unit
            }
            11 -> {
                state.value = (state.value as ProfileForm).copy(phone = value as String)
                return Unit
            }
            12 -> {
                state.value = (state.value as ProfileForm).copy(address = value as String)
                return Unit
            }
            13 -> {
                state.value = (state.value as ProfileForm).copy(homepage = value as String)
                return Unit
            }
            else -> {
                // Text beyond 100 characters is cut off, so a 130-character paste keeps its first
                // 100. Shorter text is stored as it is.
                state.value = (value as String).take(100)
                return Unit
            }
        }
    }
}
