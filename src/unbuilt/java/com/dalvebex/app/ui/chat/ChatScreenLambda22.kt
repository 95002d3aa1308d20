/*
 * Receives content inserted into a field and passes on only what it could not handle. Clips whose
 * description allows no image type pass through untouched, and each item goes to a handler built
 * from the context and the pending camera state. Several items are filtered one by one, and any
 * unhandled items are returned as a new ClipEntry with a copied description.
 */
package com.dalvebex.app.ui.chat

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import androidx.compose.foundation.content.PlatformTransferableContent
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.ClipMetadata
import com.google.crypto.tink.subtle.PrfHmacJce
import com.dalvebex.app.MainActivityKtLambda4

/**
 * Consumes pasted images; items that are not handled are passed on as remaining content.
 */
class ChatScreenLambda22(
    @JvmField val context: Context,
    @JvmField val pendingCameraUri: MutableState<*>
) : ReceiveContentListener {

    override fun onReceive(content: PrfHmacJce): PrfHmacJce? {
        if (!(content.algorithm as ClipMetadata).clipDescription.hasMimeType("image/*")) {
            return content
        }
        val handleItem = MainActivityKtLambda4(context, pendingCameraUri, 12.toByte(), false)
        val clipData = (content.localMac as ClipEntry).clipData
        if (clipData.itemCount == 1) {
            // Returning null tells the caller that the content was fully consumed.
            return if (handleItem.invoke(clipData.getItemAt(0)) as Boolean) null else content
        }
        val arrayList = ArrayList<ClipData.Item>()
        for (i in 0 until clipData.itemCount) {
            val itemAt = clipData.getItemAt(i)
            if (!(handleItem.invoke(itemAt) as Boolean)) {
                arrayList.add(itemAt)
            }
        }
        // Every item was handled, so nothing remains to pass on.
        if (arrayList.isEmpty()) {
            return null
        }
        // No item was handled, so the original object is returned instead of a copy.
        if (arrayList.size == clipData.itemCount) {
            return content
        }
        val clipDescription = ClipDescription((content.algorithm as ClipMetadata).clipDescription)
        // ClipData needs its first item in the constructor, so the rest are added from index 1.
        // For example, 3 leftovers give one constructor item and two addItem calls.
        val clipData2 = ClipData(clipDescription, arrayList.first())
        val size = arrayList.size
        for (i2 in 1 until size) {
            clipData2.addItem(arrayList[i2])
        }
        return PrfHmacJce(ClipEntry(clipData2), ClipMetadata(clipDescription), content.maxOutputLength,
                content.key as PlatformTransferableContent)
    }
}
