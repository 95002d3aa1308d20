/*
 * Passes either a boolean result or a text context menu session to the captured callbacks,
 * depending on requestType.
 */
package com.dalvebex.app.ui.video

import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession

class VideoSectionBooleanHandler(
    val handler: () -> Unit,
    val handler2: (() -> Any?)?,
    val requestType: Byte
): Function1<Any?, Any> {

    override fun invoke(p1: Any?): Any {
        when (requestType.toInt()) {
            0 -> {
                when (p1 as Boolean) {
                    true -> handler()
                    // For a false input handler2 must be non-null, or the !! throws
                    // NullPointerException.
                    false -> handler2!!.invoke()
                }
                return Unit
            }
            else -> {
              val request = p1 as TextContextMenuSession
              handler()
              // Close the session unless the callback returns false
              if (handler2?.let { it() as Boolean } ?: true) {
                request.close()
              }
              return Unit
            }
        }
    }
}
