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
    val onCaptured: (Uri) -> Unit,
    val onDone: () -> Unit,
    val captureUri: MutableState<*>,
    val flag: Byte
): Function1<Any?, Any> {

    override fun invoke(value: Any?): Any {
        val result = value as Boolean
        when (flag.toInt()) {
            0 -> {
                val uri = (captureUri.value as String?)?.let(Uri::parse)
                // With flag 0, onDone runs only when the result is false or no URI was stored.
                return if (result && uri != null) { onCaptured(uri) } else onDone()
            }
            else -> {
                val uri = captureUri.value as Uri?
                if (result && uri != null) onCaptured(uri)
                // Unlike flag 0, onDone runs after every result, including after a successful
                // onCaptured(uri).
                onDone()
            }
        }
        return Unit
    }
}
