/*
 * Each class packages one suspend task that takes a CoroutineScope, never reads it, and works only
 * on the fields given to its constructor. The tasks cover history migration, video probing, a PUT
 * upload, the notification permission request, image encoding, a guarded action and filling a
 * profile form. Apart from the migration, failures reach whoever invokes the task.
 */
package com.dalvebex.app.data.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.video.VideoProcessor
import com.dalvebex.app.ui.chat.ChatViewModel
import com.dalvebex.app.ui.profile.MyProfileUiState
import com.dalvebex.app.ui.profile.MyProfileViewModel
import com.dalvebex.app.ui.profile.ProfileForm
import com.dalvebex.app.ui.profile.toForm

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope

import okhttp3.RequestBody

/** Migrates legacy history rows; a failure is only logged. */
internal class ChatRepositoryWork(val repo: ChatRepository) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            repo.historyStore.migrateLegacyRows()
        } catch (t: Throwable) {
            Log.w("ChatRepository", "history migration failed", t)
        }
    }
}

/** Probes [uri] with [processor]. */
internal class VideoProcessorWork(val processor: VideoProcessor, val uri: Uri) :
    suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = processor.probe(uri)
}

/** Uploads [body] to [target] with PUT, forwarding its headers except Content-Length and Content-Type. */
internal class OfflineMediaManagerWork(
    val target: com.dalvebex.app.data.network.dto.UploadTarget,
    val body: RequestBody,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Header names are matched ignoring case. execute() blocks until the response arrives, and
        // any status outside 200..299 becomes an IOException; use closes the response either way.
        okhttp3.Request.Builder().url(target.url).method("PUT", body).apply { target.headers.filterKeys { !it.equals("Content-Length", true) && !it.equals("Content-Type", true) }.forEach { (key, value) -> header(key, value) } }.build().let { request -> ApiClient.uploadClient.newCall(request).execute().use { response -> if (!response.isSuccessful) throw java.io.IOException("upload failed: HTTP ${response.code}") } }
    }
}

/** Asks for the notification permission on Android 13+ when it is not granted yet. */
internal class ChatScreenKtWork(
    val ctx: Context,
    val askNotifications: ManagedActivityResultLauncher<String, Boolean?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // POST_NOTIFICATIONS exists only from API 33, so older devices are never asked; the
        // outcome arrives through the launcher's own callback.
        if (android.os.Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            askNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/** Decodes [uri] downscaled and returns it as JPEG bytes. */
internal class ChatScreenKtWork2(
    val vm: ChatViewModel,
    val uri: Uri,
) : suspend (CoroutineScope) -> ByteArray {

    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        val output = ByteArrayOutputStream()
        val resolver = vm.application.contentResolver
        // The bitmap is compressed at JPEG quality 80, then recycled, and must not be touched
        // afterwards.
        val bitmap = ImageCompressor.decodeDownscaled(resolver, uri, 1600)
        output.use { stream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            bitmap.recycle()
        }
        // ByteArrayOutputStream keeps its bytes after close, so toByteArray still returns the full
        // image.
        return output.toByteArray()
    }
}

/** Runs [action] when [enabled] holds. */
internal class ConditionalActionWork(
    val action: () -> Unit,
    val enabled: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The state is read when the task runs, not when it is built.
        if (enabled.value) action()
    }
}

/** Fills [form] from the loaded profile, if any. */
internal class QrCodeScreenKtWork2(
    val uiState: MyProfileUiState,
    val form: MutableState<ProfileForm>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val profile = uiState.profile
        // A null profile leaves the form as it was.
        if (profile != null) form.value = profile.toForm()
    }
}

/** Builds the WebP avatar images (full size and thumbnail) from a picked image. */
internal class ProfileScreenKtWork2(
    val vm: MyProfileViewModel,
    val uri: Uri,
) : suspend (CoroutineScope) -> ImageCompressor.AvatarImages {

    override suspend fun invoke(scope: CoroutineScope): ImageCompressor.AvatarImages {
        val cr = vm.application.contentResolver
        val bitmap = ImageCompressor.decodeDownscaled(cr, uri, 3240)
        // Center-crop to a square
        val side = minOf(bitmap.width, bitmap.height)
        // Example: 4000x3000 gives side 3000 and offsets (500, 0); a 3000x3000 source needs no
        // crop.
        val square = android.graphics.Bitmap.createBitmap(
            bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side,
        )
        // createBitmap may return the source itself when the crop covers it whole, so only a
        // distinct source is recycled here.
        if (square !== bitmap) bitmap.recycle()
        // minOf prevents upscaling: a 100-pixel square stays 100 for both full and thumb.
        val full = android.graphics.Bitmap.createScaledBitmap(
            square, minOf(side, 1080), minOf(side, 1080), true,
        )
        val thumb = android.graphics.Bitmap.createScaledBitmap(
            square, minOf(side, 160), minOf(side, 160), true,
        )
        // Both images are encoded before any bitmap is recycled, since recycled pixels can't be
        // read.
        val draws = ImageCompressor.AvatarImages(ImageCompressor.toWebp(full), ImageCompressor.toWebp(thumb))
        // Scaling may hand back its source, so each distinct bitmap is recycled once.
        arrayOf(square, full, thumb).toSet().forEach { it.recycle() }
        return draws
    }
}
