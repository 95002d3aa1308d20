/*
 * Turns a boolean activity result into a call on one of two callbacks. It reads the captured file
 * URI from Compose state that VideoSectionCaptureAction filled before launching, so both classes
 * must use the same flag: one stores a String and the other a Uri.
 */
package com.dalvebex.app.ui.video

import android.net.Uri
import androidx.compose.runtime.MutableState

// flag 0: state holds the capture URI as a string; otherwise it holds a Uri
class VideoSectionResultHandler(
    val handler: (Uri) -> Unit,
    val handler2: () -> Unit,
    val handler3: MutableState<*>,
    val flag: Byte
): Function1<Any?, Any> {

    override fun invoke(p1: Any?): Any {
        val result = p1 as Boolean
        when (flag.toInt()) {
            0 -> {
                val uri = (handler3.value as String?)?.let(Uri::parse)
                // With flag 0, handler2 runs only when the result is false or no URI was stored.
                val f = if (result && uri != null) { handler(uri) } else handler2()
                return f
            }
            else -> {
                val uri = handler3.value as Uri?
                if (result && uri != null) handler(uri)
                // Unlike flag 0, handler2 runs after every result, including after a successful
                // handler(uri).
                handler2()
            }
        }
        return Unit
    }
}
