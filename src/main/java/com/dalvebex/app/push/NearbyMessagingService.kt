/*
 * Each push enters through onMessageReceived, which checks the session and then blocks the
 * messaging callback with runBlocking until one suspending handler finishes. The handlers share
 * the NearbyApplication repositories. Both notification paths look up a display name and build a
 * MainActivity intent whose extras say which profile or chat to open. For non-negative user ids,
 * message ids fall in 0..999,999,999 and friend-request ids in 1,000,000,000..1,999,999,999, so
 * the two kinds do not replace each other.
 */
package com.dalvebex.app.push

import android.content.Intent
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dalvebex.app.MainActivity
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.chat.MessageKind
import kotlinx.coroutines.runBlocking
import net.nearbyapp.R

/**
 * Receives wake-up pushes and reacts in three ways:
 *  - **New messages**: pull the offline queue now, then, if the app isn't in the foreground, post a
 *    system notification per peer.
 *  - **Friend request**: backgrounded → system notification; foregrounded → stays silent.
 *  - **Incoming call**: start listening and drain pending call signals.
 *
 * Every branch no-ops before login (the token store gates on the session).
 */
class NearbyMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Without a session the token is dropped; runBlocking keeps the callback open until the
        // upload finishes.
        if (!(application as NearbyApplication).tokenStore.hasSession()) return
        runBlocking { PushTokenRegistrar.upload(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val app = application as NearbyApplication
        if (!app.tokenStore.hasSession()) return
        runBlocking {
            // Dispatch on the push's type tag.
            val data = message.data
            // A missing or unknown type does nothing, and a friend request whose from_user_id is
            // not numeric is dropped by toLongOrNull.
            when (data["type"]) {
                "new_message" -> handleNewMessages(app)
                "friend_request" -> data["from_user_id"]?.toLongOrNull()?.let { handleFriendRequest(app, it) }
                "incoming_call" -> handleIncomingCall(app)
            }
        }
    }

    /** The user's nickname, falling back to their id. */
    suspend fun displayName(app: NearbyApplication, userId: Long): String =
        runCatching { app.profileRepository.getProfile(userId, false).nickname }
            .getOrDefault("").ifBlank { userId.toString() }

    suspend fun handleFriendRequest(app: NearbyApplication, fromUserId: Long) {
        // If the app is in the foreground, no system banner.
        if (ProcessLifecycleOwner.get().lifecycle.currentState >= Lifecycle.State.STARTED) return

        val name = displayName(app, fromUserId)
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("open_profile", fromUserId)
        // Example: sender 1234567890123 gives 567890123 + 1,000,000,000 = 1567890123, so a repeat
        // request from the same sender replaces its banner.
        Notifications.notify(
            this,
            id = (fromUserId % 1_000_000_000L).toInt() + 1_000_000_000,
            channel = "friend_requests",
            title = getString(R.string.channel_friend_requests),
            text = getString(R.string.notif_friend_request, name),
            intent = intent,
        )
    }

    suspend fun handleIncomingCall(app: NearbyApplication) {
        // Make sure the listener is up, then drain pending call signals now.
        app.chatRepository.startListening()
        // A failed fetch is logged and not rethrown, so the push callback still returns normally.
        runCatching { app.chatRepository.pullPendingCallSignals() }
            .onFailure { Log.w("NearbyMessaging", "pending call fetch failed", it) }
    }

    suspend fun handleNewMessages(app: NearbyApplication) {
        // A failed pull is treated as an empty list, so no banner is posted.
        val pulled = runCatching { app.chatRepository.pullOfflineMessages() }
            .onFailure { Log.w("NearbyMessaging", "pull on push failed", it) }
            .getOrDefault(emptyList())
        if (pulled.isEmpty()) return

        // If the app is in the foreground, no banner.
        if (ProcessLifecycleOwner.get().lifecycle.currentState >= Lifecycle.State.STARTED) return

        // Posts one notification per peer, using that peer's final pulled message. Example: peer
        // 2000000042 gets id 42, so a later push replaces that peer's earlier banner.
        for ((peer, messages) in pulled.groupBy { it.peerUserId }) {
            val last = messages.last()
            // This when covers every MessageKind, and a TEXT message with null text shows an empty
            // body.
            val text = when (last.kind) {
                MessageKind.TEXT -> last.text.orEmpty()
                MessageKind.IMAGE -> getString(R.string.photo)
                MessageKind.LOCATION -> getString(R.string.location_preview)
            }
            val name = displayName(app, peer)
            // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity at the top of the stack
            // instead of stacking a new one.
            val intent = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("open_chat_peer", peer)
                .putExtra("open_chat_nickname", name)
            Notifications.notify(
                this,
                id = (peer % 1_000_000_000L).toInt(),
                channel = "messages",
                title = name,
                text = text,
                intent = intent,
            )
        }
    }
}
