/*
 * What NearbyApplication.onCreate builds and joins: the channels and repositories, the two HTTP
 * clients and their 401 handling, the foreground/background lifecycle, and the account actions.
 */
package com.dalvebex.app

import android.app.NotificationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.call.CallPhase
import com.dalvebex.app.data.location.DeviceLocation
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.RequestCodeRequest
import com.dalvebex.app.data.update.AppUpdates
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.testing.TestPeer
import com.dalvebex.app.testing.resetAppUpdates
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException

/**
 * Tests reach the app through its application context and share the one TestBackend server, so
 * state left in either carries over unless signIn or reset puts it back.
 */
@RunWith(RobolectricTestRunner::class)
class ApplicationGraphTest {
    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    private val server = TestBackend.server
    /**
     * The signed-in user's id; it stays 0 until signIn has run before each test.
     */
    private var me = 0L

    @Before
    fun signIn() = runBlocking {
        // Every test starts from an authenticated session; the !! makes the setup fail if no user
        // id was stored.
        AuthRepository(app, app.tokenStore).ensureAuthenticated()
        me = app.tokenStore.userId!!
    }

    @After
    fun reset() {
        // Puts the server's latest version back to 0 and clears AppUpdates, so a prompt raised by
        // the foreground test does not reach the next test.
        server.latestVersionCode = 0
        resetAppUpdates()
    }

    /**
     * True while the server holds at least one socket for this account; the !! fails if the server
     * knows no account for me.
     */
    private fun socketOpen() = server.accounts[me]!!.sockets.isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = runBlocking {
        // Polls the condition every 50 ms and throws after 10 s, so a state that never comes fails
        // the test instead of hanging it.
        withTimeout(10_000) { while (!condition()) delay(50) }
    }

    @Test
    fun onCreateBuildsTheRepositoriesAndTheNotificationChannels() {
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
        // Exactly these three channel ids must exist, no more and no fewer.
        assertEquals(setOf("messages", "friend_requests", "calls"), channels.map { it.id }.toSet())
        assertNull(channels.single { it.id == "calls" }.sound)
        // Each of these must have been built by onCreate; any null fails the test.
        listOf(app.signalKeyManager, app.chatRepository, app.profileRepository, app.locationRepository,
            app.callManager, app.accountRepository, app.videoRepository).forEach(::assertNotNull)
    }

    @Test
    fun a401OnASignedRequestEndsTheSessionButOneOnAPlainRequestDoesNot() = runBlocking {
        // plainService sends no session token, so the server answers 401, yet the session must
        // survive that failure.
        val plain = runCatching { ApiClient.plainService.listFriends() }.exceptionOrNull()
        assertEquals(401, (plain as HttpException).code())
        assertTrue(app.tokenStore.hasSession())

        // With a token the server rejects, the signed request gets 401, which must clear the
        // session and log a TokenStore message containing "session ended".
        app.tokenStore.setAccessToken("revoked")
        val signed = runCatching { ApiClient.service.listFriends() }.exceptionOrNull()
        assertEquals(401, (signed as HttpException).code())
        assertFalse(app.tokenStore.hasSession())
        assertTrue(ShadowLog.getLogsForTag("TokenStore").any { it.msg.contains("session ended") })
    }

    @Test
    fun foregroundChecksForUpdatesAndConnectsAndBackgroundDisconnectsUnlessACallIsActive() {
        resetAppUpdates()
        // The check is cleared first so the foreground check started by setup sees version 40.
        server.latestVersionCode = 40
        // setup drives the activity through create, start and resume, which brings the app to the
        // foreground.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        waitFor { socketOpen() && AppUpdates.prompt.value != null }
        assertFalse(AppUpdates.prompt.value!!.required)

        // Stopping the only activity sends the app to the background; idling the main looper lets
        // the queued work run before waiting for the socket to close.
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { !socketOpen() }

        val peer = TestPeer(server.url).register().publishKeys()
        runBlocking { app.signalKeyManager.ensureKeysPublished() }
        activity.start()
        waitFor { socketOpen() }
        // With an outgoing call under way, going to the background again must leave the socket
        // open.
        app.callManager.startOutgoing(peer.userId, "Peer", null, video = false, cameraAllowed = false)
        waitFor { app.callManager.state.value.phase == CallPhase.OUTGOING }
        activity.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The extra wait gives a disconnect time to show before the socket is checked.
        Thread.sleep(300)
        assertTrue(socketOpen())
        // Hangs up so the call does not stay active after the test.
        app.callManager.hangup()
    }

    @Test
    fun stealthModeHidesTheUserUntilTurnedOff() = runBlocking {
        // A position is reported first, so the account has one before it is hidden.
        app.locationRepository.reportIfNeeded(DeviceLocation(52.5, 13.4))
        app.accountRepository.setStealthMode(true)
        assertTrue(app.tokenStore.prefs.getBoolean("stealth_mode", false))
        assertTrue(server.accounts[me]!!.hidden)

        app.accountRepository.setStealthMode(false)
        assertFalse(app.tokenStore.prefs.getBoolean("stealth_mode", true))
        // Once stealth is off, reporting the same position again must go through and the server
        // must show the account.
        assertTrue(app.locationRepository.reportIfNeeded(DeviceLocation(52.5, 13.4)))
        assertFalse(server.accounts[me]!!.hidden)
    }

    @Test
    fun aBoundEmailRecoversTheAccountOnAFreshInstallAndDeletionEndsIt() = runBlocking {
        // The user id makes the address differ for each account.
        val email = "user$me@example.org"
        ApiClient.service.requestEmailCode(RequestCodeRequest(email, "en"))
        app.accountRepository.bindEmail(email, server.lastCode(email)!!)
        assertEquals(email, app.tokenStore.prefs.getString("bound_email", null))

        // Clearing the prefs acts as a fresh install: authenticating again must create a different
        // account.
        app.tokenStore.prefs.edit().clear().commit()
        AuthRepository(app, app.tokenStore).ensureAuthenticated()
        assertTrue(app.tokenStore.userId != me)
        ApiClient.plainService.requestEmailCode(RequestCodeRequest(email, "en"))
        app.accountRepository.recoverAccount(email, server.lastCode(email)!!)
        assertEquals(me, app.tokenStore.userId)
        // Recovery must restore the original id, and a signed request for that profile must
        // succeed.
        assertEquals(me, ApiClient.service.getProfile(me).userId)

        app.accountRepository.deleteAccount(app)
        assertFalse(app.tokenStore.hasSession())
        // Deletion ends the local session, and another registered peer asking for the deleted
        // profile gets 410.
        assertEquals(410, TestPeer(server.url).register().status("v1/users/$me/profile"))
    }
}
