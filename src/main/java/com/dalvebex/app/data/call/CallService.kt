/*
 * The foreground service that keeps the process, microphone and camera alive for the length of a
 * call, with an ongoing notification on the silent "calls" channel whose tap opens the call
 * screen. CallManager starts it when a call begins (outgoing or ringing) and stops it in finish.
 * The service type is phone call, plus microphone and camera when those permissions are granted;
 * if the system refuses those from the background (an incoming call while the app is not in
 * front), it runs as a phone call alone.
 */
package com.dalvebex.app.data.call

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.dalvebex.app.ui.call.CallActivity
import net.nearbyapp.R

/** Keeps a call running while the app is in the background. */
class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.channel_calls))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, CallActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        try {
            startInForeground(notification, mediaTypes())
        } catch (e: SecurityException) {
            Log.w(TAG, "microphone/camera service types refused; running as a phone call", e)
            startInForeground(notification, 0)
        }
        return START_NOT_STICKY
    }

    private fun startInForeground(notification: Notification, extraTypes: Int) {
        val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or extraTypes
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, types)
    }

    /** The microphone and camera service types whose permissions are granted. */
    private fun mediaTypes(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 0
        var types = 0
        if (granted(Manifest.permission.RECORD_AUDIO)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (granted(Manifest.permission.CAMERA)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        return types
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val TAG = "CallService"
        private const val CHANNEL_ID = "calls"
        private const val NOTIFICATION_ID = 4201

        /** Starts the service (in the foreground) for a call. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, CallService::class.java))
        }

        /** Stops the service when the call is over. */
        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
