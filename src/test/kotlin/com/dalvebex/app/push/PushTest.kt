/*
 * Push handling as the platform drives it: a RemoteMessage or a new token handed to the declared
 * NearbyMessagingService, signed in against the replacement server with a TestPeer on the other
 * side. A new message in the background posts the peer's notification, whose tap opens that chat
 * through MainActivity (which asks for the notification permission there); in the foreground none
 * is posted. A friend request's notification opens the profile; an incoming call rings; a new
 * token reaches the server.
 */
package com.dalvebex.app.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvebex.app.MainActivity
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.call.CallPhase
import com.dalvebex.app.data.call.CallSignal
import com.dalvebex.app.data.chat.ChatPayload
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.testing.TestPeer
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import net.nearbyapp.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    private val service by lazy { Robolectric.setupService(NearbyMessagingService::class.java) }
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private var me = 0L
    private lateinit var peer: TestPeer

    @Before
    fun signIn() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AuthRepository(app, app.tokenStore).ensureAuthenticated()
        app.signalKeyManager.ensureKeysPublished()
        me = app.tokenStore.userId!!
        peer = TestPeer(BuildConfig.INDEXER_BASE_URL).register().publishKeys().setNickname("Alice")
    }

    @After
    fun stop() = app.chatRepository.stopListening()

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())

    /** Launches MainActivity with a notification's tap intent, past onboarding, and waits for [text]. */
    private fun tap(notification: Notification, text: String): MainActivity {
        app.getSharedPreferences("nearby_onboarding", Context.MODE_PRIVATE).edit().putBoolean("accepted_v1", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }
        return activity
    }

    @Test
    fun newMessageInTheBackgroundNotifiesAndItsTapOpensTheChat() {
        peer.send(me, ChatPayload(kind = "text", text = "hi from push"))
        push("type" to "new_message")
        val notification = posted.single()
        assertEquals("messages", notification.channelId)
        assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("hi from push", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS) // so the open chat asks for it
        val activity = tap(notification, "hi from push")
        compose.onAllNodes(hasText("Alice")).fetchSemanticsNodes().single()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun newMessageInTheForegroundIsPulledWithoutANotification() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        app.chatRepository.stopListening() // the message waits offline, as when the socket is down
        peer.send(me, ChatPayload(kind = "text", text = "seen live"))
        push("type" to "new_message")
        assertTrue(posted.isEmpty())
        assertEquals("seen live", app.chatRepository.historyStore.conversations().single().lastMessageText)
    }

    @Test
    fun friendRequestNotificationOpensTheProfile() {
        peer.api("POST", "v1/friends/request/$me")
        push("type" to "friend_request", "from_user_id" to peer.userId.toString())
        val notification = posted.single()
        assertEquals("friend_requests", notification.channelId)
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("Alice"))
        tap(notification, "Alice")
    }

    @Test
    fun incomingCallPushFetchesTheOfferAndRings() {
        peer.sendCallSignal(me, Json.encodeToString(CallSignal.serializer(), CallSignal("c1", "offer", false, "v=0")), "offer")
        push("type" to "incoming_call")
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); app.callManager.state.value.phase == CallPhase.INCOMING }
    }

    @Test
    fun newTokenIsUploaded() {
        service.onNewToken("fcm-token-1")
        assertEquals("fcm-token-1" to "android", TestBackend.server.accounts[me]!!.pushToken)
    }
}
