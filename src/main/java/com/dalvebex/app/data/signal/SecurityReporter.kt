/*
 * Reports client security events (a message that could not be decrypted, a peer whose identity
 * key changed) to the backend at POST v1/security-events. Callers launch `report` in `scope`, the
 * application's scope, which is null until NearbyApplication has set it up; a failed report is
 * only logged.
 */
package com.dalvebex.app.data.signal

import android.util.Log
import com.dalvebex.app.AppScopes
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.SecurityEventRequest
import kotlinx.coroutines.CoroutineScope

/** Sends security events to the backend. */
object SecurityReporter {
    private const val TAG = "SecurityReporter"

    /** The application's scope to launch reports in, or null before the application set it. */
    val scope: CoroutineScope?
        get() = runCatching { AppScopes.scope }.getOrNull()

    /** Sends one event of [type] (e.g. "decrypt_failed") about [peerUserId]; failures are logged. */
    suspend fun report(type: String, peerUserId: Long?) {
        runCatching { ApiClient.service.reportSecurityEvent(SecurityEventRequest(type, peerUserId)) }
            .onFailure { Log.w(TAG, "security event $type not sent", it) }
    }
}
