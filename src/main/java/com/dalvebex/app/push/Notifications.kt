/*
 * Two singletons that share no state: PushTokenRegistrar gets the Firebase Cloud Messaging token
 * and posts it to the backend, turning every failure into a log warning. Notifications posts a
 * tappable notification, but only once the runtime permission check passes.
 */
package com.dalvebex.app.push

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.PushTokenRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import net.nearbyapp.R

/** Registers the device's FCM token with the backend. */
object PushTokenRegistrar {

    /** The device's current FCM token, or null if the token task failed. */
    internal suspend fun currentToken(): String? = suspendCancellableCoroutine { cont ->
        val fm = synchronized(FirebaseMessaging::class.java) {
            // getInstance() throws if Firebase was never initialized; that exception
            // reaches registerCurrentToken's runCatching.
            FirebaseMessaging.getInstance()
        }
        // A failed or cancelled token task resumes with null instead of throwing, so only the
        // instance lookup above can raise.
        fm.token.addOnCompleteListener { task ->
            cont.resume(if (task.isSuccessful) task.getResult() else null)
        }
    }

    /** Sends a token to the backend (logs on failure). */
    internal suspend fun upload(token: String) {
        // The platform is always sent as "android"; network or server errors are logged and
        // dropped, so callers never see a failure.
        runCatching { ApiClient.service.registerPushToken(PushTokenRequest(token, "android")) }
            .onFailure { Log.w("PushTokenRegistrar", "push token upload failed", it) }
    }

    /** Fetches the current FCM token and registers it. */
    suspend fun registerCurrentToken() {
        // Both failure paths end as null: a thrown exception is logged here, and a failed task
        // already yields null.
        val token = runCatching { currentToken() }
            .onFailure { Log.w("PushTokenRegistrar", "FCM unavailable", it) }
            .getOrNull()
        token?.let { upload(it) }
    }
}

/** Posts app notifications. */
object Notifications {

    /** Shows a notification on [channel] that opens [intent] when tapped. */
    fun notify(context: Context, id: Int, channel: String, title: String, text: String, intent: Intent) {
        // On API 33+ nothing can be posted without POST_NOTIFICATIONS, so skip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        // The notification id doubles as the request code, so different ids keep separate
        // PendingIntents. Reusing an id updates that intent's extras through FLAG_UPDATE_CURRENT.
        val pending = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Only the channel "messages" is categorized as a message; every other channel is marked
        // social.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setCategory(
                if (channel == "messages") NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_SOCIAL,
            )
            .build()
        // Posting again with an existing id replaces that notification instead of adding another.
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
