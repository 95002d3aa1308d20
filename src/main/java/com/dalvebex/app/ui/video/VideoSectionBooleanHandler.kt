/*
 * Passes either a boolean result or a text context menu session to the captured callbacks,
 * depending on requestType.
 */
package com.dalvebex.app.ui.video

import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession

class VideoSectionBooleanHandler(
    val onGranted: () -> Unit,
    val onDenied: (() -> Any?)?,
    val requestType: Byte
): Function1<Any?, Any> {

    override fun invoke(value: Any?): Any {
        when (requestType.toInt()) {
            0 -> {
                when (value as Boolean) {
                    true -> onGranted()
                    // For a false input onDenied must be non-null, or the !! throws
                    // NullPointerException.
                    false -> onDenied!!.invoke()
                }
                return Unit
            }
            else -> {
              val request = value as TextContextMenuSession
              onGranted()
              // Close the session unless the callback returns false
              if (onDenied?.let { it() as Boolean } ?: true) {
                request.close()
              }
              return Unit
            }
        }
    }
}
