/*
 * Creates an empty target file in the app cache, wraps it in a FileProvider content URI, stores
 * that URI in shared state and launches the capture with it. The stored form matches
 * VideoSectionResultHandler: a String for captureType 0 and a Uri otherwise.
 */
package com.dalvebex.app.ui.video

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

class VideoSectionCaptureAction(
    val context: Context,
    val launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    val stateHolder: MutableState<Any?>,
    val captureType: Byte
) : Function0<Any> {

    override fun invoke(): Any {
        when (captureType.toInt()) {
            0 -> {
                val dir = File(context.cacheDir, "videos").apply { mkdirs() }
                // A random UUID gives each video a distinct name, so an earlier capture in the
                // same folder is never overwritten.
                val file = File(dir, "capture-${UUID.randomUUID()}.mp4")
                val authority = "${context.packageName}.fileprovider"
                // getUriForFile throws IllegalArgumentException if this cache folder is not
                // covered by the provider's configured paths.
                val uri = FileProvider.getUriForFile(context, authority, file)
                // The state is written before launch so the result handler can find the URI when
                // the activity returns.
                stateHolder.value = uri.toString()
                launcher.launch(uri)
                return Unit
            }
            else -> {
                val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                // Clear any leftover files from earlier captures so a retake
                // never picks up a stale image.
                dir.listFiles()?.forEach { it.delete() }
                val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
                val authority = "${context.packageName}.fileprovider"
                val uri = FileProvider.getUriForFile(context, authority, file)
                stateHolder.value = uri
                launcher.launch(uri)
                return Unit
            }
        }
    }
}
