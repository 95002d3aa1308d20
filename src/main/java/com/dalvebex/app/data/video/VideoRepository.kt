package com.dalvebex.app.data.video

import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.CreateVideoRequest
import com.dalvebex.app.data.network.dto.UploadTarget
import com.dalvebex.app.data.network.dto.VideoResponse
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Videos are listed from the backend per channel and kept in an in-memory cache;
 * publishing and deleting update it immediately.
 */
class VideoRepository {

    /**
     * Holds the last fetched or locally adjusted video list for each channel id. ConcurrentHashMap
     * makes the per-key compute calls atomic when several coroutines update the cache.
     */
    internal val cache = ConcurrentHashMap<Long, List<VideoResponse>>()

    /**
     * Always calls the server, and the result replaces any cached list for the channel. A failed
     * call throws before the cache is touched.
     */
    suspend fun list(channelId: Long): List<VideoResponse> =
        ApiClient.service.listVideos(channelId).also { cache[channelId] = it }

    suspend fun delete(channelId: Long, videoId: String) {
        ApiClient.service.deleteVideo(videoId)
        // Runs only after the server delete returns without throwing. It edits only a channel
        // already in the cache, so a channel that was never listed gets no entry.
        cache.computeIfPresent(channelId) { _, list -> list.filterNot { it.id == videoId } }
    }

    /**
     * Creates the video, uploads the file and the thumbnail, then publishes it. Upload
     * progress is reported as a fraction of the combined size of file and thumbnail.
     * The local video file is deleted afterwards, whether or not publishing succeeded.
     */
    suspend fun publish(
        channelId: Long,
        video: PreparedVideo,
        title: String,
        onProgress: (Float) -> Unit,
    ): VideoResponse {
        // Uses try/finally with no catch, so any failure still reaches the caller while the local
        // file is removed.
        try {
            val session = ApiClient.service.createVideo(
                CreateVideoRequest(
                    caption = title.trim(),
                    durationMs = video.durationMs,
                    width = video.width,
                    height = video.height,
                    videoBytes = video.file.length(),
                    thumbBytes = video.thumb.size.toLong(),
                ),
            )
            // The thumbnail counts toward the total, but only the file upload reports progress.
            // With a 9 MB file and a 1 MB thumbnail, progress climbs to 0.9 during the file
            // upload, then jumps to 1 at the end.
            val total = (video.file.length() + video.thumb.size).toFloat()
            val videoTarget = session.video
            val videoBody = FileBody(video.file, contentType(session.video)) { sent -> onProgress(sent / total) }
            // OkHttp's execute blocks, so both uploads run on the IO dispatcher, and onProgress is
            // called from that thread.
            withContext(Dispatchers.IO) {
                ApiClient.uploadClient.newCall(
                    Request.Builder().url(videoTarget.uploadUrl)
                        .put(videoBody)
                        .build(),
                ).execute().use { if (!it.isSuccessful) error("video upload failed: ${it.code}") }
            }
            val thumbTarget = session.thumb
            val thumbBody = BytesBody(video.thumb, contentType(session.thumb))
            withContext(Dispatchers.IO) {
                ApiClient.uploadClient.newCall(
                    Request.Builder().url(thumbTarget.uploadUrl)
                        .put(thumbBody)
                        .build(),
                ).execute().use { if (!it.isSuccessful) error("thumbnail upload failed: ${it.code}") }
            }
            onProgress(1f)

            // compute creates the entry when the channel was never listed, so the cache then holds
            // only the published video until the next list call replaces it.
            return ApiClient.service.publishVideo(session.id).also { published ->
                cache.compute(channelId) { _, list -> (list ?: emptyList()) + published }
            }
        } finally {
            // Runs after success, failure and cancellation alike.
            video.file.delete()
        }
    }

    // Media type from the upload target's Content-Type header; throws if the header is missing.
    private fun contentType(target: UploadTarget): MediaType =
        target.headers.entries.first { it.key.equals("Content-Type", ignoreCase = true) }.value.toMediaType()

    /**
     * Sends the in-memory bytes in one write, with the length known in advance.
     */
    private class BytesBody(
        private val bytes: ByteArray,
        private val type: MediaType?,
    ) : RequestBody() {
        override fun contentType() = type
        override fun contentLength() = bytes.size.toLong()
        override fun writeTo(sink: BufferedSink) {
            sink.write(bytes)
        }
    }

    /**
     * Streams the file in chunks and reports the running byte count after each chunk, which drives
     * the progress in publish.
     */
    private class FileBody(
        private val file: File,
        private val type: MediaType?,
        private val onSent: (Long) -> Unit,
    ) : RequestBody() {
        override fun contentType() = type
        override fun contentLength() = file.length()
        /**
         * sent starts at zero on every writeTo call, so a repeated write reports progress from the
         * beginning again.
         */
        override fun writeTo(sink: BufferedSink) {
            var sent = 0L
            file.source().use { source ->
                while (true) {
                    // Reads up to SEGMENT_BYTES from the file directly into the sink's buffer. A
                    // return of -1 marks the end of the file.
                    val read = source.read(sink.buffer, SEGMENT_BYTES)
                    if (read == -1L) break
                    // Flushing after each chunk means the reported count follows bytes passed
                    // downstream rather than bytes waiting in the buffer.
                    sink.flush()
                    sent += read
                    onSent(sent)
                }
            }
        }
    }

    private companion object {
        /**
         * Caps each read at 64 KiB, so a 1 MiB file produces at least 16 onSent callbacks.
         */
        const val SEGMENT_BYTES = 64L * 1024L
    }
}
