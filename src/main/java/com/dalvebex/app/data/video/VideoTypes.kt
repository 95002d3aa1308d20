/*
 * What VideoProcessor hands to VideoRepository: the compressed file with its JPEG thumbnail and
 * measurements, and the failure when even the compressed file is over the upload limit.
 */
package com.dalvebex.app.data.video

import java.io.File

/** A video ready to publish; [trimmed] says the source was cut to the length limit. */
class PreparedVideo(
    val file: File,
    val thumb: ByteArray,
    val durationMs: Int,
    val width: Int,
    val height: Int,
    val trimmed: Boolean,
)

/** The compressed video is still larger than the server accepts. */
class VideoTooLargeException(message: String) : Exception(message)
