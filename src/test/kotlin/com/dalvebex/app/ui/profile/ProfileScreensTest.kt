/*
 * The Profile tab and a peer's profile as Compose draws them under Robolectric, wired to their view
 * models as NearbyAppContent wires them, against the replacement server: editing and saving the
 * profile, the stealth switch seen from another account's nearby list, binding an email with the
 * mailed code, deleting the account through its dialog, a friend request the other accepts, and
 * blocking then unblocking.
 */
package com.dalvebex.app.ui.profile

import android.os.Looper
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.location.DeviceLocation
import com.dalvebex.app.data.network.dto.FriendSummary
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.testing.TestPeer
import com.dalvebex.app.verifyCode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Every test signs in first; server is the shared TestBackend, whose accounts map and lastCode let
 * the tests check what the server itself recorded.
 */
@RunWith(AndroidJUnit4::class)
class ProfileScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    private val server = TestBackend.server
    /**
     * The signed-in user's id, set in signIn and 0 until then.
     */
    private var me = 0L

    @Before
    fun signIn() {
        // runBlocking makes authentication finish before userId is read; without a stored id the
        // !! would fail.
        runBlocking { AuthRepository(app, app.tokenStore).ensureAuthenticated() }
        me = app.tokenStore.userId!!
    }

    /** Lets the view models' main-thread work and the composition run until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        // Twenty seconds in all; the deadline is checked only after a failed condition, so a
        // condition that holds always returns.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Runs work the view models posted to the main looper, then lets the composition
            // settle, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            // Fails with an IllegalStateException saying "timed out" once the deadline has passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The pause gives background threads time to post their results before the next round.
            Thread.sleep(20)
        }
    }

    /**
     * fetchSemanticsNodes returns an empty list instead of failing, so the text can be polled
     * until it appears.
     */
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Decodes a JSON array of FriendSummary, ignoring fields it does not know, into user ids; both
     * the nearby and the friends responses are read this way.
     */
    private fun ids(json: String) =
        Json { ignoreUnknownKeys = true }.decodeFromString<List<FriendSummary>>(json).map { it.userId }

    /** The Profile tab on a fresh view model; [onVisible] is the stealth switch's success callback. */
    private fun myProfile(onVisible: () -> Unit = {}): MyProfileViewModel {
        val vm = MyProfileViewModel.Factory(app).create(MyProfileViewModel::class.java)
        // The stealth action is wrapped so a successful switch calls [onVisible]; the sixth action
        // does nothing.
        val actions = MyProfileActions(
            vm::save, vm::uploadAvatar, { vm.setVisible(it, onVisible) }, vm::acceptFriend, vm::rejectFriend, {},
            vm::requestCode, { mode, email, code -> vm.verifyCode(mode, email, code) }, vm::clearEmailError, vm::deleteAccount,
        )
        compose.setContent {
            val state by vm.uiState.collectAsState()
            LaunchedEffect(Unit) { vm.observe() }
            MyProfileScreen(state, vm.savedEvents, vm.page, { vm.dismiss(it) }, actions, {}, 0)
        }
        // Waiting for the loaded profile means every test starts with the profile on screen.
        waitFor { vm.uiState.value.profile != null }
        return vm
    }

    /** [peerId]'s profile screen. */
    private fun peerProfile(peerId: Long) {
        val vm = PeerProfileViewModel.Factory(peerId, app).create(PeerProfileViewModel::class.java)
        // The first action does nothing in these tests.
        val actions = PeerProfileActions({}, vm::addFriend, vm::acceptFriend, vm::rejectFriend, vm::unfriend, vm::block, vm::unblock)
        compose.setContent {
            val state by vm.uiState.collectAsState()
            PeerProfileScreen(state, actions) {}
        }
    }

    @Test
    fun editedProfileIsSavedAndShownAfterAReload() {
        val vm = myProfile()
        compose.onNodeWithText("Edit profile").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        // The first field is the nickname, as the reload check shows; 41 characters bring up "Text
        // is too long".
        fields[0].performTextReplacement("a".repeat(41))
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitForText("Text is too long")

        fields[0].performTextReplacement("Ada")
        fields[1].performTextReplacement("Counting engines")
        // The fifth field is the homepage, checked after the reload.
        fields[4].performTextReplacement("https://ada.example")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // The edit field holds the bio too, so the page is waited for before the text.
        waitFor { vm.page == SettingsPage.HOME }
        waitForText("Counting engines")

        // A second, fresh view model loads the profile again, so the check proves the values were
        // saved and not just kept in memory.
        val reloaded = MyProfileViewModel.Factory(app).create(MyProfileViewModel::class.java)
        reloaded.refresh()
        waitFor { reloaded.uiState.value.profile?.nickname == "Ada" }
        assertEquals("https://ada.example", reloaded.uiState.value.profile!!.homepage)
    }

    @Test
    fun stealthSwitchHidesTheUserFromAnotherAccountsNearbyListAndShowingRestoresIt() {
        val here = DeviceLocation(52.5, 13.4)
        // This account reports its position, and the peer reports the same point through the raw
        // API, so each lies within the other's nearby range.
        runBlocking { app.locationRepository.reportIfNeeded(here) }
        val peer = TestPeer(server.url).register().apply { api("POST", "v1/location", """{"lat":52.5,"lng":13.4}""") }
        // Asks the server, as the peer, whether this account is in its nearby list.
        fun peerSeesMe() = me in ids(peer.api("GET", "v1/users/nearby"))
        assertTrue(peerSeesMe())

        // Counts successful stealth switches; each one calls onVisible once.
        var refreshes = 0
        val vm = myProfile(onVisible = { refreshes++ })
        compose.onNodeWithText("Stealth mode").performScrollTo().performClick()
        waitFor { refreshes == 1 && !vm.uiState.value.isBusy }
        assertTrue(vm.uiState.value.stealthMode)
        assertFalse(peerSeesMe())

        // The second tap turns stealth mode off again.
        compose.onNodeWithText("Stealth mode").performClick()
        waitFor { refreshes == 2 }
        // The nearby list's refresh, which the success callback starts, reports the position anew.
        runBlocking { app.locationRepository.reportIfNeeded(here) }
        assertTrue(peerSeesMe())
        // The default is true, so the assertion also fails if the stored key is missing.
        assertFalse(app.tokenStore.prefs.getBoolean("stealth_mode", true))
    }

    @Test
    fun emailIsBoundThroughTheSettingsPageWithTheMailedCode() {
        val vm = myProfile()
        // The address includes the user's id, so each signed-in account gets a distinct email.
        val email = "bound$me@example.org"
        compose.onNodeWithText("Link email").performScrollTo().performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(email)
        compose.onNodeWithText("Send code").performClick()
        // lastCode returns the last code the server mailed to the address, or null before any was
        // sent.
        waitFor { server.lastCode(email) != null && !vm.uiState.value.isBusy }
        fields[1].performTextInput(server.lastCode(email)!!)
        compose.onNodeWithText("Link").performClick()
        waitForText("Linked to $email")
        assertEquals(email, server.accounts[me]!!.email)
        assertEquals(email, app.tokenStore.prefs.getString("bound_email", null))
    }

    @Test
    fun accountIsDeletedThroughItsDialog() {
        myProfile()
        compose.onNodeWithText("Delete account").performScrollTo().performClick()
        compose.onNodeWithText("Delete account?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        // A successful deletion clears the local session.
        waitFor { !app.tokenStore.hasSession() }
        assertTrue(server.accounts[me]!!.deleted)
    }

    @Test
    fun aFriendRequestTheOtherAcceptsMakesBothFriends() {
        val peer = TestPeer(server.url).register()
        peerProfile(peer.userId)
        waitForText("Add friend")
        compose.onNodeWithText("Add friend").performClick()
        waitForText("Request sent")

        // The peer accepts through the raw API, not through a screen.
        peer.api("POST", "v1/friends/accept/$me")
        // A new view model loads the profile afresh, so its friendship reflects the acceptance.
        val reopened = PeerProfileViewModel.Factory(peer.userId, app).create(PeerProfileViewModel::class.java)
        waitFor { reopened.uiState.value.profile?.friendship == "friends" }
        // The peer's friends list holds this account and nobody else.
        assertEquals(listOf(me), ids(peer.api("GET", "v1/friends")))
    }

    @Test
    fun blockThenUnblock() {
        val peer = TestPeer(server.url).register()
        peerProfile(peer.userId)
        waitForText("Block")
        compose.onNodeWithText("Block").performClick()
        waitForText("Unblock")
        // The block is checked in the server's own record of this account.
        assertTrue(peer.userId in server.accounts[me]!!.blocked)
        // While the peer is blocked, the profile offers no Message action.
        compose.onNodeWithText("Message").assertDoesNotExist()

        compose.onNodeWithText("Unblock").performClick()
        waitForText("Block")
        // Unblocking removes the peer from the server's blocked set again.
        assertFalse(peer.userId in server.accounts[me]!!.blocked)
    }
}
