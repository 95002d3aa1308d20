/*
 * Calls end to end under Robolectric against the replacement server: the app's CallManager and
 * CallActivity on one side, a TestPeer that Signal-encrypts its own call signals on the other, its
 * media played by a second WebRtcSession over the org.webrtc stand-in. Signals to the app are
 * fetched as the push path does (pullPendingCallSignals) when its socket did not carry them.
 */
package com.dalvebex.app.data.call

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CountDownLatch
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.testing.TestPeer
import com.dalvebex.server.NearbyServer
import com.dalvebex.app.ui.call.CallActivity
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import net.nearbyapp.BuildConfig
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

@RunWith(AndroidJUnit4::class)
class CallTest {
    /**
     * The rule starts no activity; ActivityScenario launches each screen and the rule finds its
     * Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    /**
     * A getter, so each read inside until sees the call manager's latest state.
     */
    private val state get() = app.callManager.state.value
    private var me = 0L
    private lateinit var peer: TestPeer

    /**
     * Grants microphone and camera so media starts without prompts, then signs in and publishes
     * Signal keys so the peer can encrypt signals to the app.
     */
    @Before
    fun signIn() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        AuthRepository(app, app.tokenStore).ensureAuthenticated()
        app.signalKeyManager.ensureKeysPublished()
        me = app.tokenStore.userId!!
        peer = newPeer("Bob")
    }

    /**
     * Each peer is a new account with published keys and a nickname, which the app shows as the
     * caller's name; its socket is open before it is returned.
     */
    private fun newPeer(name: String) =
        TestPeer(BuildConfig.INDEXER_BASE_URL).register().publishKeys().setNickname(name).apply { openSocket() }

    /** The peer's side of the media: a session sending microphone and camera. */
    private fun peerMedia(): WebRtcSession {
        // initialize has to run before the factory builder is used.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions(),
        )
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        // The peer session starts its camera, so the local media exists before any SDP is created
        // from it.
        return WebRtcSession(app, factory, EglBase.create(), emptyList(), {}, {}, {}).apply { startCamera(true) }
    }

    /** The peer sends a call signal to the app, which then fetches any its socket did not carry. */
    private fun TestPeer.signal(callId: String, kind: String, sdp: String? = null, video: Boolean = true) {
        val json = Json.encodeToString(CallSignal.serializer(), CallSignal(callId, kind, video, sdp))
        // Only offers go out with the push kind "offer" and every other kind goes as "signal",
        // which is the same pair the test expects on the app's own offer.
        sendCallSignal(me, json, if (kind == "offer") "offer" else "signal")
        // Pulls pending signals right after each send, so a step does not depend on whether the
        // app's socket delivered the signal.
        runBlocking { app.chatRepository.pullPendingCallSignals() }
    }

    /** The next call signal the app sent the peer, with its push kind. */
    private fun TestPeer.next(): Pair<String, CallSignal> {
        until { callSignals.isNotEmpty() }
        // poll takes the oldest signal first; the first part of the pair is its push kind.
        return callSignals.poll()
    }

    /** The last line of the chat with [with]. */
    private fun log(with: TestPeer = peer) =
        app.chatRepository.historyStore.conversations().firstOrNull { it.peerUserId == with.userId }?.lastMessageText

    private fun ActivityScenario<CallActivity>.closing(): Boolean {
        // onActivity runs the block on the main thread before returning, so the captured flag is
        // set when it is read.
        var finishing = false
        onActivity { finishing = it.isFinishing }
        return finishing
    }

    /**
     * Polls for up to 10 seconds; each round drains the main looper so posted work runs, then
     * sleeps 20 ms so background threads and the server can progress.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out in $state" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun outgoingVideoCallRingsConnectsMutesHangsUpAndLogsItsDuration() {
        val start = Intent(app, CallActivity::class.java).setAction(CallActivity.ACTION_START)
            .putExtra("peer_id", peer.userId).putExtra("peer_name", "Bob").putExtra("video", true)
        val screen = ActivityScenario.launch<CallActivity>(start)
        val (push, offer) = peer.next()
        assertEquals("offer" to "offer", push to offer.kind)
        // The offer's video flag and the camera state both follow the video extra.
        assertTrue(offer.video && state.cameraOn)

        peer.signal(offer.callId, "ringing")
        until { state.peerRinging }
        peer.signal(offer.callId, "answer", runBlocking { peerMedia().acceptOffer(offer.sdp!!, true) })
        // remoteVideo means the peer's camera track reached the app.
        until { state.phase == CallPhase.CONNECTED && state.remoteVideo }

        // Clicks each control once; the expected state below shows the direction in which each
        // toggle moves from the start of a video call.
        for (button in listOf("Mute", "Speaker", "Switch camera", "Camera")) {
            compose.onNodeWithContentDescription(button).performClick()
        }
        until { state.micMuted && !state.speakerOn && !state.frontCamera && !state.cameraOn }

        compose.onNodeWithContentDescription("Hang up").performClick()
        assertEquals("hangup", peer.next().second.kind)
        until { screen.closing() }
        // The duration must be shown as two digits, a colon and two digits; the actual text is the
        // failure message.
        assertTrue(log()!!, log()!!.matches(Regex("📹 Video call · \\d\\d:\\d\\d")))
    }

    @Test
    fun incomingOfferRingsWithTheCallersNameAndDeclineSendsReject() {
        peer.signal("c1", "offer", runBlocking { peerMedia().createOffer(true) })
        until { state.phase == CallPhase.INCOMING }
        // The app answers an incoming offer with ringing by itself, before any screen is shown.
        assertEquals("ringing", peer.next().second.kind)

        // The call's ongoing notification opens the screen when tapped.
        val service = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1).get()
        // The notification's content intent is a PendingIntent; its saved intent is launched here
        // as a tap would launch it.
        val screen = ActivityScenario.launch<CallActivity>(
            shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent,
        )
        compose.onNodeWithText("Bob").assertExists()
        compose.onNodeWithText("Incoming video call").assertExists()
        compose.onNodeWithContentDescription("Decline").performClick()

        // Decline sends reject with the offer's own call id.
        assertEquals("c1" to "reject", peer.next().second.let { it.callId to it.kind })
        until { screen.closing() }
        assertEquals("📹 Video call · Rejected", log())
    }

    @Test
    fun unansweredCallEndsWhenTheCallersRingTimeoutHangsUpAndIsLoggedMissed() {
        // A voice offer: no video in the peer's SDP and none in the signal.
        peer.signal("c2", "offer", runBlocking { peerMedia().createOffer(false) }, video = false)
        until { state.phase == CallPhase.INCOMING }
        // The caller hangs up while the call is still INCOMING, which is what its ring timeout
        // sends.
        peer.signal("c2", "hangup", video = false)
        until { log() != null }
        assertEquals("📞 Voice call · Missed", log())
        assertFalse(state.isActive)
    }

    @Test
    fun answeredCallConnectsAndASecondOfferDuringItGetsBusy() {
        // The session is kept so that the app's answer can be applied to it.
        val media = peerMedia()
        peer.signal("c3", "offer", runBlocking { media.createOffer(true) })
        until { state.phase == CallPhase.INCOMING }
        // An intent without an action opens the screen for the call that is already ringing.
        ActivityScenario.launch<CallActivity>(Intent(app, CallActivity::class.java))
        compose.onNodeWithContentDescription("Answer").performClick()
        // Skips earlier signals such as ringing until the answer arrives.
        val answer = generateSequence { peer.next().second }.first { it.kind == "answer" }
        media.setRemoteAnswer(answer.sdp!!)
        until { state.phase == CallPhase.CONNECTED && state.remoteVideo }

        val other = newPeer("Carol")
        other.signal("c4", "offer", runBlocking { peerMedia().createOffer(true) })
        // An offer during a connected call is refused with busy under its own call id.
        assertEquals("c4" to "busy", other.next().second.let { it.callId to it.kind })
        until { log(other) != null }
        assertEquals("📹 Video call · Missed", log(other))
        // The busy reply leaves the first call as it was.
        assertEquals("c3" to CallPhase.CONNECTED, state.callId to state.phase)
        // hangup returns a job, and joining it keeps the call's work from running on into the next
        // test.
        runBlocking { app.callManager.hangup().join() }
    }

    @Test
    fun aCallTheUserStartsWhileAnOfferIsBeingNamedStaysAndTheOfferGetsBusy() {
        val other = newPeer("Carol")
        // The server holds the caller's profile until the user has started a call of their own.
        val mock = NearbyServer::class.java.getDeclaredField("server").apply { isAccessible = true }
            .get(TestBackend.server) as MockWebServer
        // The original dispatcher answers every request and is restored afterwards.
        val served = mock.dispatcher
        val fetching = CountDownLatch(1)
        val release = CountDownLatch(1)
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the caller's profile request is held, and it blocks on the server's
                // dispatch thread until released.
                if (request.path!!.endsWith("/users/${peer.userId}/profile")) {
                    fetching.countDown()
                    release.await()
                }
                return served.dispatch(request)
            }
        }
        try {
            peer.signal("c5", "offer", runBlocking { peerMedia().createOffer(false) }, video = false)
            // Waits until the app is fetching the caller's profile, so the offer has not yet been
            // shown as incoming.
            fetching.await()
            app.callManager.startOutgoing(other.userId, "Carol", null, video = false, cameraAllowed = false)
            until { state.phase == CallPhase.OUTGOING }
        } finally {
            mock.dispatcher = served
            release.countDown()
        }
        // Once the profile request is released, the pending offer is answered with busy, because
        // an outgoing call now exists.
        assertEquals("c5" to "busy", peer.next().second.let { it.callId to it.kind })
        until { log() != null }
        assertEquals("📞 Voice call · Missed", log())
        assertEquals(CallPhase.OUTGOING to other.userId, state.phase to state.peerUserId)
        // The outgoing call sent its offer to Carol despite the held request.
        assertEquals("offer", other.next().second.kind)
        // The call ends before the test does, so none of its work runs on into the next test.
        runBlocking { app.callManager.hangup().join() }
        assertEquals("hangup", other.next().second.kind)
        // Waits for Carol's chat to log the call so that no logging runs on into the next test.
        until { log(other) != null }
    }
}
