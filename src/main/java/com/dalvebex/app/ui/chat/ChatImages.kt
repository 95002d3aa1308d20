/*
 * Keeps decoded chat images in one shared, byte-bounded LRU cache. rememberBubbleImage seeds its
 * state from that cache and decodes on a background dispatcher only on a miss, storing each
 * success for later bubbles.
 */
package com.dalvebex.app.ui.chat

import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decoded chat-bubble bitmaps keyed by message id, bounded by total bytes (24 MB,
 * counted as ARGB_8888).
 */
val bubbleCache: LruCache<Long, ImageBitmap> =
    object : LruCache<Long, ImageBitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: Long, value: ImageBitmap): Int {
            val bitmap = value.asAndroidBitmap()
            // Example: a 600×400 image costs 960,000 bytes, so about 26 fit in the 25,165,824-byte
            // budget.
            return bitmap.width * bitmap.height * 4
        }
    }

/**
 * Decodes the image bytes to the bubble width off the main thread. Memoized per message id
 * in [bubbleCache]; nothing is decoded while the bytes are missing.
 */
@Composable
internal fun rememberBubbleImage(
    messageId: Long,
    imageBytes: ByteArray?,
    bubbleWidthPx: Int,
): ImageBitmap? = produceState<ImageBitmap?>(bubbleCache.get(messageId), messageId, imageBytes) {
    // A cache hit or missing bytes ends early; new bytes for the same id restart this block.
    if (value != null || imageBytes == null) return@produceState
    val decoded = withContext(Dispatchers.Default) { decodeBubble(imageBytes, bubbleWidthPx) }
    // A failed decode is not cached, so it is retried on the next run.
    if (decoded != null) {
        bubbleCache.put(messageId, decoded)
    }
    value = decoded
}.value
