/*
 * Holds one live chat socket at a time and reconnects it when it drops. connect opens a socket
 * with the stored token and gives it a Listener bound to that token. The listener decodes text
 * frames into the incoming flow and signals connected when the socket opens. On close or failure,
 * scheduleReconnect launches a coroutine that renews the token, waits out the backoff and calls
 * connect again. The fields webSocket, started and reconnectAttempts are shared across these
 * steps, and connect does nothing until started is true and a token exists.
 */
package com.dalvebex.app.data.chat

import com.dalvebex.app.TokenStore
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.WsPushFrame
import net.nearbyapp.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Live chat connection to `ws(s)://<api host>/v1/ws`. OkHttp pings every 25s keep the socket
 * alive. When the current socket dies, the token it authenticated with is renewed and a
 * reconnect follows after an exponential backoff capped at 30 seconds.
 */
class ChatWebSocketClient(
    private val tokenStore: TokenStore,
    private val scope: CoroutineScope,
) {
    private val client = OkHttpClient.Builder()
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The buffer is unlimited, so the listener's trySend is never refused for lack of space.
     */
    private val frames = Channel<WsPushFrame>(Channel.UNLIMITED)

    /**
     * One buffer slot lets onOpen's non-suspending tryEmit succeed while a collector is still
     * busy.
     */
    private val _connected = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val incoming: Flow<WsPushFrame> = frames.receiveAsFlow()
    val connected: Flow<Unit> = _connected.asSharedFlow()

    var webSocket: WebSocket? = null
    var started = false
    private var reconnectAttempts = 0

    @Synchronized
    fun connect() {
        if (!started) return
        // With no token, no socket opens, so no Listener exists to schedule a retry.
        val bearer = tokenStore.accessToken ?: return
        val request = Request.Builder()
            .url("$WS_BASE_URL?token=$bearer")
            .header("X-Nearby-Client", "android/32")
            .build()
        // Replacing webSocket makes callbacks from the previous socket fail isCurrent and the
        // identity check in scheduleReconnect.
        webSocket = client.newWebSocket(request, Listener(bearer))
    }

    private fun scheduleReconnect(socket: WebSocket, expiredToken: String?) {
        val delaySec: Int
        synchronized(this) {
            // Only the socket that is still the current one may trigger a reconnect.
            if (!started || socket !== webSocket) return
            // Attempt n waits 2^min(n,5) seconds, capped at 30, so attempts 1, 2 and 4 wait 2s, 4s
            // and 16s, and attempt 5 onward waits 32s clamped to 30s.
            reconnectAttempts++
            delaySec = minOf(30, 1 shl minOf(reconnectAttempts, 5))
        }
        // Renewal and delay run outside the lock, and connect re-checks started after the wait.
        scope.launch {
            if (expiredToken != null) {
                ApiClient.renewSession(expiredToken)
            }
            delay(delaySec * 1000L)
            connect()
        }
    }

    private inner class Listener(private val token: String) : WebSocketListener() {
        private fun isCurrent(webSocket: WebSocket) = this@ChatWebSocketClient.webSocket === webSocket

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!isCurrent(webSocket)) return
            // The count is reset so the next drop starts again at a 2s wait.
            reconnectAttempts = 0
            _connected.tryEmit(Unit)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isCurrent(webSocket)) return
            // Frames that fail to decode are dropped without notice.
            runCatching { json.decodeFromString<WsPushFrame>(text) }.getOrNull()?.let { frames.trySend(it) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // The token is never null here, so every close renews it before reconnecting.
            scheduleReconnect(webSocket, token)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            scheduleReconnect(webSocket, token)
        }
    }

    private companion object {
        /**
         * replaceFirst turns https into wss, and then the path is appended.
         */
        val WS_BASE_URL = BuildConfig.CHAT_BASE_URL.replaceFirst("http", "ws") + "v1/ws"
    }
}
