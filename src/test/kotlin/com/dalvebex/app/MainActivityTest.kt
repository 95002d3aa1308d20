/*
 * The app as it starts through MainActivity: onboarding, a profile link on a fresh install, the
 * update gate, the tabs, notification intents that open a chat or a profile, a friend's row that
 * opens the conversation, back handling, and the permission message when location is refused;
 * after a recovery the Nearby tab starts afresh, and a deletion restarts the app on a new account.
 */
package com.dalvebex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.chat.ChatPayload
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.RequestCodeRequest
import com.dalvebex.app.data.update.AppUpdates
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.ui.call.CallActivity
import com.dalvebex.app.testing.TestPeer
import com.dalvebex.app.testing.resetAppUpdates
import kotlinx.coroutines.runBlocking
import net.nearbyapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Every test launches MainActivity against the shared TestBackend server; reset puts its version
 * fields, update URL and AppUpdates back, so an update screen does not carry over to the next
 * test.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    private val server = TestBackend.server

    @After
    fun reset() {
        server.minClientVersion = 0
        server.latestVersionCode = 0
        server.updateUrl = ""
        resetAppUpdates()
    }

    private fun text(res: Int) = app.getString(res)

    /**
     * Writes the accepted flag into the onboarding prefs, so the launch skips the onboarding
     * screen; commit finishes the write before the activity starts.
     */
    private fun acceptOnboarding() =
        app.getSharedPreferences("nearby_onboarding", Context.MODE_PRIVATE).edit().putBoolean("accepted_v1", true).commit()

    /**
     * Defaults to a plain MainActivity intent; links and notification extras go through the same
     * path.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent)

    /**
     * Waits up to 10 s for a node whose text equals value, failing the test after that.
     */
    private fun waitForText(value: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A tab is the selectable node with the tab's text, which keeps it apart from titles or labels
     * with the same words.
     */
    private fun tab(res: Int) = compose.onNode(hasText(text(res)) and isSelectable())

    @Test
    fun firstLaunchShowsOnboardingAndAcceptingItOpensTheNearbyTabForGood() {
        launch().use {
            compose.onNodeWithText(text(R.string.onboarding_headline)).assertExists()
            compose.onNodeWithText(text(R.string.onboarding_primary)).performScrollTo().performClick()
            tab(R.string.tab_nearby).assertIsSelected()
        }
        // The second launch shows the choice was stored: no onboarding, and Nearby is selected at
        // once.
        launch().use {
            compose.onNodeWithText(text(R.string.onboarding_headline)).assertDoesNotExist()
            tab(R.string.tab_nearby).assertIsSelected()
        }
    }

    @Test
    fun aProfileLinkOnAFreshInstallShowsTheProfileOnceOnboardingIsAccepted() {
        // The peer exists before the loop; each round wipes the session and onboarding prefs to
        // act as a fresh install.
        val peer = TestPeer(server.url).register().setNickname("Vera")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(profileLink(peer.userId)), app, MainActivity::class.java)
        repeat(3) {
            app.tokenStore.prefs.edit().clear().commit()
            app.getSharedPreferences("nearby_onboarding", Context.MODE_PRIVATE).edit().clear().commit()
            val accounts = server.accounts.size
            launch(link).use {
                compose.onNodeWithText(text(R.string.onboarding_primary)).performScrollTo().performClick()
                waitForText("Add friend")
                compose.onNodeWithText("Vera").assertExists()
                // Each round must add exactly one account, the one made by signing in; opening the
                // link must not add another.
                assertEquals(accounts + 1, server.accounts.size)
            }
        }
    }

    @Test
    fun decliningOnboardingClosesTheActivity() {
        launch().use { scenario ->
            compose.onNodeWithText(text(R.string.onboarding_secondary)).performScrollTo().performClick()
            compose.waitForIdle()
            // Choosing the secondary onboarding action must finish the activity.
            scenario.onActivity { assertEquals(true, it.isFinishing) }
        }
    }

    @Test
    fun aServerMinimumAboveThisBuildBlocksTheAppWithTheRequiredUpdateScreen() {
        acceptOnboarding()
        // With the server's minimum set to 33, the required-update screen must show and no tabs
        // may appear behind it.
        server.minClientVersion = 33
        launch().use {
            waitForText(text(R.string.update_required_title))
            tab(R.string.tab_nearby).assertDoesNotExist()
        }
    }

    @Test
    fun theRequiredUpdateScreensWebsiteButtonOpensTheServersDownloadUrl() {
        acceptOnboarding()
        server.minClientVersion = 33
        // The download URL points at the test server, so the opened intent can be compared with
        // it.
        server.updateUrl = "${server.url}download/nearby.apk"
        // The check that coming to the foreground runs, run first here: a check left over from the last
        // test may hold the throttle, and a 426 from another request shows the screen with the fallback URL.
        resetAppUpdates()
        runBlocking { AppUpdates.check() }
        launch().use { scenario ->
            waitForText(text(R.string.update_from_website))
            // The screen can appear before the prompt holds the server's URL, so the test waits
            // for that URL itself before clicking.
            compose.waitUntil(10_000) { AppUpdates.prompt.value?.url == server.updateUrl }
            compose.onNodeWithText(text(R.string.update_from_website)).performClick()
            scenario.onActivity {
                // Robolectric records the started activity instead of running it; it must be a
                // VIEW intent for the download URL.
                val opened = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals(server.updateUrl, opened.dataString)
            }
        }
    }

    @Test
    fun aNewerOptionalVersionShowsADialogThatCanBePutOff() {
        acceptOnboarding()
        server.latestVersionCode = 40
        launch().use {
            waitForText(text(R.string.update_available_title))
            // Choosing later must close the dialog and leave the Nearby tab usable.
            compose.onNodeWithText(text(R.string.update_later)).performClick()
            compose.onNodeWithText(text(R.string.update_available_title)).assertDoesNotExist()
            tab(R.string.tab_nearby).assertIsSelected()
        }
    }

    @Test
    fun theTabsSwitch() {
        acceptOnboarding()
        launch().use {
            tab(R.string.tab_profile).performClick()
            tab(R.string.tab_profile).assertIsSelected()
            // The friends item shows only on the Profile tab, so its absence confirms the Chat tab
            // replaced that content.
            compose.onNodeWithText(text(R.string.settings_friends)).assertExists()
            tab(R.string.tab_chat).performClick()
            tab(R.string.tab_chat).assertIsSelected()
            compose.onNodeWithText(text(R.string.settings_friends)).assertDoesNotExist()
        }
    }

    @Test
    fun notificationIntentsOpenAChatAndAProfileAndBackClosesTheProfileFirst() {
        acceptOnboarding()
        // Signs in before launch so the activity starts with a session.
        runBlocking { AuthRepository(app, app.tokenStore).ensureAuthenticated() }
        val peer = TestPeer(server.url).register().setNickname("Bob")
        // These extras make the launch open the chat with the peer instead of the tabs, so the
        // Nearby tab must be absent.
        val chat = Intent(app, MainActivity::class.java)
            .putExtra("open_chat_peer", peer.userId).putExtra("open_chat_nickname", "Bob")
        launch(chat).use { scenario ->
            waitForText("Bob")
            tab(R.string.tab_nearby).assertDoesNotExist()

            scenario.onActivity {
                // Calling handleNotificationIntent on the running activity acts as a second
                // notification arriving, this time with open_profile.
                it.handleNotificationIntent(Intent(app, MainActivity::class.java).putExtra("open_profile", peer.userId))
            }
            waitForText("Profile")
            // useUnmergedTree also finds the nickname where it is merged into a parent node's
            // semantics.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bob"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

            // The first back closes only the profile and leaves the chat showing.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Profile").assertDoesNotExist()
            compose.onNodeWithText("Bob").assertExists()

            // The second back leaves the chat for the Nearby tab while the activity stays resumed.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            tab(R.string.tab_nearby).assertIsSelected()
            assertEquals(Lifecycle.State.RESUMED, scenario.state)
        }
    }

    @Test
    fun aFriendsRowOpensTheConversationWithThatFriend() = runBlocking<Unit> {
        acceptOnboarding()
        AuthRepository(app, app.tokenStore).ensureAuthenticated()
        val me = app.tokenStore.userId!!
        // Each peer sends a friend request that the app accepts, so both appear in the friends
        // list; publishing keys lets messages be sent to them.
        val (ann, bob) = listOf("Ann", "Bob").map { name ->
            TestPeer(server.url).register().setNickname(name).publishKeys().also {
                it.api("POST", "v1/friends/request/$me")
                app.profileRepository.acceptFriend(it.userId)
            }
        }
        launch().use { scenario ->
            tab(R.string.tab_profile).performClick()
            compose.onNodeWithText(text(R.string.settings_friends)).performClick()
            waitForText("Ann")
            compose.onNodeWithText("Bob").performClick()
            // The only text field on the conversation screen is the message input.
            compose.onNode(hasSetTextAction()).performTextInput("hi Bob")
            compose.onNodeWithText("Bob").assertExists()
            compose.onNodeWithText("Ann").assertDoesNotExist()
            compose.onNodeWithContentDescription(text(R.string.send)).performClick()
            val received = mutableListOf<Pair<Long, ChatPayload>>()
            // Each poll idles the main looper so the send can progress, then adds Bob's offline
            // messages to received, keeping messages from earlier polls.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); received.addAll(bob.pullOffline()); received.isNotEmpty() }
            // Exactly one message, from me with the typed text, must reach Bob, and none may reach
            // Ann.
            assertEquals(listOf(me to "hi Bob"), received.map { it.first to it.second.text })
            assertEquals(emptyList<Any>(), ann.pullOffline())
            // Back from the conversation returns to the Profile tab it was opened from.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            tab(R.string.tab_profile).assertIsSelected()
        }
    }

    @Test
    fun aConversationStartsAVideoCallAndClearsItsHistory() = runBlocking {
        acceptOnboarding()
        AuthRepository(app, app.tokenStore).ensureAuthenticated()
        app.signalKeyManager.ensureKeysPublished()
        val peer = TestPeer(server.url).register().publishKeys()
        peer.send(app.tokenStore.userId!!, ChatPayload(kind = "text", text = "hello there"))
        // The peer's message is pulled into local history before launch, so the chat opens with
        // it.
        app.chatRepository.pullOfflineMessages()
        val chat = Intent(app, MainActivity::class.java).putExtra("open_chat_peer", peer.userId).putExtra("open_chat_nickname", "Bob")
        launch(chat).use {
            waitForText("hello there")
            compose.onNodeWithContentDescription(text(R.string.call_voice)).performClick()
            // The voice-call button opens a choice; picking video must start CallActivity with
            // ACTION_START, the peer's id and video set to true.
            compose.onNodeWithText(text(R.string.call_video)).performClick()
            val call = shadowOf(app).nextStartedActivity
            assertEquals(CallActivity.ACTION_START, call.action)
            assertEquals(peer.userId, call.getLongExtra("peer_id", 0))
            assertEquals(true, call.getBooleanExtra("video", false))

            // The overflow menu is found by its literal content description.
            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithText(text(R.string.chat_clear_title)).performClick()
            compose.onNodeWithText(text(R.string.chat_delete)).performClick()
            // Clearing must remove the message from the screen and from the stored history.
            compose.onNodeWithText("hello there").assertDoesNotExist()
            assertEquals(emptyList<Any>(), app.chatRepository.loadHistory(peer.userId))
        }
    }

    @Test
    fun withLocationRefusedTheNearbyTabAsksForThePermission() {
        acceptOnboarding()
        launch().use { scenario ->
            compose.waitForIdle()
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                // Answers the activity's last permission request with DENIED for every permission
                // it asked for.
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            // The permission message must show, while the literal empty-results text must not.
            waitForText("需要定位權限才能找到附近的人。")
            compose.onNodeWithText("目前找不到附近的人，請稍後再試。").assertDoesNotExist()
        }
    }

    @Test
    fun afterARecoveryTheNearbyTabDoesNotListTheRecoveredUser() {
        acceptOnboarding()
        // Location is granted and a GPS fix at 48.1, 11.5 is simulated, so Nearby searches around
        // that point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.1; longitude = 11.5; time = System.currentTimeMillis() })
        }
        // Petra and Olga report positions 0.004 and 0.001 degrees of latitude north of the fix.
        TestPeer(server.url).register().setNickname("Petra").reportLocation(48.104, 11.5)
        val email = "olga${System.nanoTime()}@example.org"
        val olga = TestPeer(server.url).register().setNickname("Olga").reportLocation(48.101, 11.5)
        // Olga binds an email through the raw API, so the app can later recover her account with a
        // new code for it.
        olga.api("POST", "v1/auth/email/request-code", """{"email":"$email","locale":"en"}""")
        olga.api("POST", "v1/auth/email/verify-code", """{"email":"$email","code":"${server.lastCode(email)}"}""")
        // The first launch waits up to 30 s until Olga is listed.
        launch().use { compose.waitUntil(30_000) { compose.onAllNodes(hasText("Olga")).fetchSemanticsNodes().isNotEmpty() } }
        runBlocking {
            ApiClient.plainService.requestEmailCode(RequestCodeRequest(email, "en"))
            // Recovery replaces the app's own account with Olga's.
            app.accountRepository.recoverAccount(email, server.lastCode(email)!!)
        }
        // On the next launch Petra is listed, but Olga, now the device's own account, must not be.
        launch().use {
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("Petra")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Olga").assertDoesNotExist()
        }
    }

    @Test
    fun deletingTheAccountRestartsTheAppOnANewAccount() {
        acceptOnboarding()
        runBlocking { AuthRepository(app, app.tokenStore).ensureAuthenticated() }
        val deleted = app.tokenStore.userId!!
        // Started intents are collected because deletion may start several activities; isMain
        // picks out those aimed at MainActivity.
        val started = mutableListOf<Intent>()
        val isMain = { it: Intent -> it.component?.className == MainActivity::class.java.name }
        launch().use {
            tab(R.string.tab_profile).performClick()
            waitForText("$deleted")
            compose.onNodeWithText(text(R.string.delete_account)).performScrollTo().performClick()
            compose.onNodeWithText(text(R.string.chat_delete)).performClick()
            // Each poll idles the main looper and drains every activity started since the last
            // poll into started, until one targets MainActivity.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started).any(isMain) }
        }
        // The server must mark the old account deleted.
        assertEquals(true, server.accounts[deleted]!!.deleted)
        val restart = started.single(isMain)
        // Exactly one MainActivity restart was started, with only NEW_TASK and CLEAR_TASK set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        launch(restart).use {
            // Launching the restart must sign in again; the wait ends once a stored user id
            // differs from the deleted one.
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); app.tokenStore.userId.let { it != null && it != deleted } }
            tab(R.string.tab_profile).performClick()
            // The Profile tab shows the new id and never the deleted one.
            waitForText("${app.tokenStore.userId}")
            compose.onNodeWithText("$deleted").assertDoesNotExist()
        }
    }
}
