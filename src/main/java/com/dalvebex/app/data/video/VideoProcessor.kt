/*
 * Turns a video Uri into a compressed MP4 in the app cache, together with a JPEG thumbnail and the
 * clip's duration and dimensions. prepare first probes the source on the IO dispatcher. It then
 * builds a clipped MediaItem, adds a downscale effect when needed and wraps both in a
 * single-sequence Composition. export bridges the callback-based Transformer into a suspend call,
 * then prepare re-probes the output, enforces the size limit and extracts the thumbnail. Any
 * failure or cancellation after the output file is named deletes that file before the error
 * propagates.
 */
package com.dalvebex.app.data.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Shrinks an arbitrary video to a standard posting profile, entirely on-device with Media3
 * Transformer. Normalizes to H.264/AAC MP4 with the short side capped at 720 px and a
 * [VIDEO_BITRATE] target, tone-maps HDR to SDR, trims to [MAX_VIDEO_DURATION_MS], and extracts
 * a first-frame thumbnail.
 *
 * Failures surface as [VideoTooLargeException] or the underlying ExportException.
 */
@OptIn(UnstableApi::class)
class VideoProcessor(private val context: Context) {

    /** Compress -> resize -> thumbnail. Reports export progress to [onProgress] as 0f..1f. */
    suspend fun prepare(uri: Uri, onProgress: (Float) -> Unit): PreparedVideo {
        // MediaMetadataRetriever blocks, so probing runs on IO; probe throws
        // IllegalArgumentException for sources without width and height.
        val source = withContext(Dispatchers.IO) { probe(uri) }
        // Only records whether clipping will cut anything: a 45_000 ms source gives true, and a
        // source with missing duration metadata reads as 0 and gives false.
        val trimmed = source.durationMs > MAX_VIDEO_DURATION_MS

        val outDir = File(context.cacheDir, "videos").apply { mkdirs() }
        // A random name per call keeps concurrent prepare calls from writing to the same file.
        val out = File(outDir, UUID.randomUUID().toString() + ".mp4")

        // The end clip is applied to every source, whatever its length.
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setEndPositionMs(MAX_VIDEO_DURATION_MS.toLong())
                    .build(),
            )
            .build()

        // Uses rotation-corrected dimensions, so a portrait phone video stored as 1920x1080 with
        // rotation 90 is compared as 1080x1920.
        val shortSide = minOf(source.displayWidth, source.displayHeight)
        val videoEffects = if (shortSide <= MAX_VIDEO_SHORT_SIDE) {
            emptyList() // already small enough — keep original geometry
        } else {
            // Scale so that the short side becomes MAX_VIDEO_SHORT_SIDE, keeping the aspect ratio.
            val outH = if (source.displayHeight > source.displayWidth) { // portrait
                (source.displayHeight * MAX_VIDEO_SHORT_SIDE.toFloat() / source.displayWidth).roundToInt() / 2 * 2
            } else { // landscape
                // For landscape or square input the height is the short side, so it becomes 720
                // directly.
                MAX_VIDEO_SHORT_SIDE
            }
            // createForHeight keeps the aspect ratio. For portrait 1080x1921 the height is
            // 1921*720/1080 = 1280.67, which rounds to 1281 and is then forced even to 1280.
            listOf(Presentation.createForHeight(outH))
        }
        // The first list holds audio effects, left empty; only the video list carries the scaling.
        val effects = Effects(emptyList(), videoEffects)

        val edited = EditedMediaItem.Builder(mediaItem).setEffects(effects).build()
        // HDR sources are tone-mapped with OpenGL so the H.264 output is SDR.
        val composition = Composition.Builder(EditedMediaItemSequence.Builder(edited).build())
            .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
            .build()

        // The catch takes Throwable, so coroutine cancellation also deletes the partial output
        // before being rethrown.
        try {
            export(composition, out, onProgress)

            // The output is probed rather than reusing source values, so the returned size
            // reflects any scaling.
            val probeOut = withContext(Dispatchers.IO) { probe(Uri.fromFile(out)) }

            // The limit is 20,971,520 bytes (20 MiB) and can only be checked after the full export
            // has run.
            if (out.length() > MAX_STORED_VIDEO_BYTES) {
                throw VideoTooLargeException("Video too large after compression")
            }

            val thumb = withContext(Dispatchers.IO) { extractFirstFrame(out) }
            // Duration is capped at 30_000 in case the output metadata reports slightly more than
            // the clip end.
            return PreparedVideo(
                out,
                thumb,
                min(probeOut.durationMs, MAX_VIDEO_DURATION_MS),
                probeOut.displayWidth,
                probeOut.displayHeight,
                trimmed,
            )
        } catch (e: Throwable) {
            out.delete()
            throw e
        }
    }

    /**
     * Building, starting, polling and cancelling the Transformer all happen on the main thread, so
     * its listener callbacks and getProgress calls share one thread.
     */
    private suspend fun export(composition: Composition, out: File, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Unit> { cont ->
                val transformer = Transformer.Builder(context)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setEncoderFactory(
                        DefaultEncoderFactory.Builder(context)
                            .setRequestedVideoEncoderSettings(
                                VideoEncoderSettings.Builder().setBitrate(VIDEO_BITRATE).build(),
                            )
                            .build(),
                    )
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            // Completion and error each resume the suspended export exactly once,
                            // ending the poll loop on its next check.
                            cont.resume(Unit)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            cont.resumeWithException(exportException)
                        }
                    })
                    .build()
                transformer.start(composition, out.absolutePath)
                // One holder is reused across polls; getProgress fills it only when it returns
                // PROGRESS_STATE_AVAILABLE.
                val progressHolder = ProgressHolder()
                // Polls export progress until the export completes, fails or is cancelled.
                val poller = CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
                    // The poller has its own scope, not a child of this coroutine, so it stops
                    // only when cont is no longer active or it is cancelled explicitly. Progress
                    // arrives as 0..100 and is scaled, so 42 becomes 0.42f.
                    while (cont.isActive) {
                        if (transformer.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                            onProgress(progressHolder.progress / 100f)
                        }
                        delay(PROGRESS_POLL_MS)
                    }
                }
                // Cancelling the caller stops both the independent poller and the running export.
                cont.invokeOnCancellation {
                    poller.cancel()
                    transformer.cancel()
                }
            }
        }

    /**
     * Width and height are in display orientation, already swapped for 90° or 270° rotation.
     */
    data class Probe(val durationMs: Int, val displayWidth: Int, val displayHeight: Int)

    fun probe(uri: Uri): Probe {
        val mmr = MediaMetadataRetriever()
        /**
         * Missing or non-numeric metadata reads as 0.
         */
        fun meta(key: Int): Int = mmr.extractMetadata(key)?.toIntOrNull() ?: 0
        try {
            mmr.setDataSource(context, uri)
            val w = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val h = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val rotation = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            if (w <= 0 || h <= 0) throw IllegalArgumentException("not a video")
            // Rotation 90 or 270 swaps the stored width and height; 0 and 180 keep them.
            val rotated = rotation % 180 != 0
            return Probe(
                durationMs = meta(MediaMetadataRetriever.METADATA_KEY_DURATION),
                displayWidth = if (rotated) h else w,
                displayHeight = if (rotated) w else h,
            )
        } finally {
            // The retriever is released even when setDataSource or the dimension check throws.
            mmr.release()
        }
    }

    private fun extractFirstFrame(file: File): ByteArray {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(file.absolutePath)
            // Takes the sync frame closest to time 0, which is the first frame of the compressed
            // file.
            var bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: throw IllegalStateException("no frame")
            // Only downscales: 1280x720 gives 720/1280 = 0.5625 and a 720x405 thumbnail, while
            // smaller frames keep their size.
            val scale = min(1f, THUMB_MAX_SIDE.toFloat() / max(bmp.width, bmp.height))
            if (scale < 1f) {
                bmp = Bitmap.createScaledBitmap(
                    bmp,
                    (bmp.width * scale).roundToInt(),
                    (bmp.height * scale).roundToInt(),
                    true,
                )
            }
            // Lower the JPEG quality step by step until the thumbnail fits, down to a floor of 40.
            var quality = 85
            while (true) {
                val stream = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                val bytes = stream.toByteArray()
                // Quality goes 85, 70, 55, 40; at 40 the bytes are returned even if still above
                // THUMB_MAX_BYTES.
                if (bytes.size <= THUMB_MAX_BYTES || quality <= 40) return bytes
                quality -= 15
            }
        } finally {
            mmr.release()
        }
    }

    private companion object {
        const val MAX_VIDEO_DURATION_MS = 30_000
        const val MAX_VIDEO_SHORT_SIDE = 720
        const val MAX_STORED_VIDEO_BYTES = 20_971_520L
        /**
         * Requested encoder bitrate in bits per second.
         */
        const val VIDEO_BITRATE = 3_500_000
        const val PROGRESS_POLL_MS = 200L
        const val THUMB_MAX_SIDE = 720
        const val THUMB_MAX_BYTES = 512_000
    }
}
