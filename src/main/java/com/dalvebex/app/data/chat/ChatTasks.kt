/*
 * Each class packages one suspend task that takes a CoroutineScope, never reads it, and works only
 * on the fields given to its constructor. The tasks cover history preparation, a PUT upload, the
 * notification permission request and a guarded action. Apart from the preparation, failures reach
 * whoever invokes the task. (Image encoding is ImageCompressor.readImageBytes / readAvatarImages;
 * video probing and the profile-form fill are in VideoProfileTasks.kt.)
 */
package com.dalvebex.app.data.chat

import android.content.Context
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat

import com.dalvebex.app.data.network.ApiClient

import kotlinx.coroutines.CoroutineScope

import okhttp3.RequestBody

/** Prepares the history store (ChatHistoryStore.prepare); a failure is only logged. */
internal class HistoryPreparationWork(val repo: ChatRepository) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            repo.historyStore.prepare()
        } catch (t: Throwable) {
            Log.w("ChatRepository", "history preparation failed", t)
        }
    }
}

/** Uploads [body] to [target] with PUT, forwarding its headers except Content-Length and Content-Type. */
internal class UploadWork(
    val target: com.dalvebex.app.data.network.dto.UploadTarget,
    val body: RequestBody,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Header names are matched ignoring case. execute() blocks until the response arrives, and
        // any status outside 200..299 becomes an IOException; use closes the response either way.
        okhttp3.Request.Builder().url(target.uploadUrl).method("PUT", body).apply { target.headers.filterKeys { !it.equals("Content-Length", true) && !it.equals("Content-Type", true) }.forEach { (key, value) -> header(key, value) } }.build().let { request -> ApiClient.uploadClient.newCall(request).execute().use { response -> if (!response.isSuccessful) throw java.io.IOException("upload failed: HTTP ${response.code}") } }
    }
}

/** Asks for the notification permission on Android 13+ when it is not granted yet. */
internal class NotificationPermissionWork(
    val ctx: Context,
    val askNotifications: ManagedActivityResultLauncher<String, Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // POST_NOTIFICATIONS exists only from API 33, so older devices are never asked; the
        // outcome arrives through the launcher's own callback.
        if (android.os.Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            askNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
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
