/*
 * Receives content inserted into the chat field (pasted, or committed by the keyboard) and passes
 * on only what it could not handle. Clips whose description allows no image type pass through
 * untouched; each image item is copied to the cache and its Uri is put into the pasted-image state,
 * which asks whether to send it. Items that could not be copied are returned as remaining content.
 */
package com.dalvebex.app.ui.chat

import android.content.ClipData
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.TransferableContent
import androidx.compose.foundation.content.consume
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Consumes pasted images; items that are not handled are passed on as remaining content.
 */
@OptIn(ExperimentalFoundationApi::class)
class PastedImageReceiver(
    @JvmField val context: Context,
    @JvmField val pastedImage: MutableState<Any?>
) : ReceiveContentListener {

    override fun onReceive(content: TransferableContent): TransferableContent? {
        if (!content.clipMetadata.clipDescription.hasMimeType("image/*")) {
            return content
        }
        // Returning null tells the caller that the content was fully consumed; consume returns
        // null when every item was handled and a copy with the leftover items otherwise.
        return content.consume { handleItem(it) }
    }

    /** Copies [item]'s content to cacheDir/paste and keeps its Uri; false when it has none. */
    private fun handleItem(item: ClipData.Item): Boolean {
        var pastedUri: Uri? = null
        val uri = item.uri
        // A clip item without a uri, such as plain text, yields false and leaves the
        // pasted image unchanged.
        if (uri != null) {
            // Copies the pasted content into the cache, keeping only the latest paste
            pastedUri = runCatching {
                val pasteDir = File(context.cacheDir, "paste")
                pasteDir.mkdirs()
                // Old files are deleted before the copy, so the paste directory only ever
                // holds the newest image.
                pasteDir.listFiles()?.forEach { it.delete() }
                val file = File(pasteDir, "${UUID.randomUUID()}.img")
                // A null stream throws here. runCatching turns that, or any I/O failure,
                // into a null result rather than a crash.
                val input = context.contentResolver.openInputStream(uri)!!
                input.use { stream ->
                    FileOutputStream(file).use { output -> stream.copyTo(output) }
                }
                Uri.fromFile(file)
            }.getOrNull()
        }
        if (pastedUri != null) {
            pastedImage.value = pastedUri
        }
        // The Boolean result tells the caller whether the paste was handled as an image.
        return pastedUri != null
    }
}
