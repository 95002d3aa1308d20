/*
 * The own-profile view model against the replacement server: the avatar upload, friend requests
 * from other accounts answered, each refusal of the email form shown as its message, and a
 * recovery announced before the app restarts; the profile link a QR code carries, read back by
 * parse.
 */
package com.dalvebex.app.ui.profile

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.network.dto.FriendSummary
import com.dalvebex.app.parse
import com.dalvebex.app.profileLink
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.testing.TestPeer
import com.dalvebex.app.verifyCode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import net.nearbyapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileViewModelTest {
    /**
     * The Robolectric application; the tests read its tokenStore and build the view model and the
     * AuthRepository instances from it.
     */
    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    /**
     * The shared replacement server; the tests look into its accounts and read issued codes from
     * it through lastCode.
     */
    private val server = TestBackend.server
    /**
     * The signed-in user's id, set by signIn before each test and compared against server data and
     * the token store.
     */
    private var me = 0L
    private lateinit var vm: MyProfileViewModel

    @Before
    fun signIn() {
        // Runs blocking so that the token store holds a user id before the next line reads it; the
        // !! there would throw otherwise.
        runBlocking { AuthRepository(app, app.tokenStore).ensureAuthenticated() }
        me = app.tokenStore.userId!!
        // Each test gets a fresh view model from the Factory, so no state carries over from an
        // earlier test.
        vm = MyProfileViewModel.Factory(app).create(MyProfileViewModel::class.java)
    }

    /**
     * Polls [condition] and idles the Robolectric main looper on each round so that work posted to
     * the main thread runs. It sleeps 20 ms between rounds and fails with "timed out" once 20 s
     * have passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs [action] and waits until the view model is no longer busy. */
    private fun settle(action: () -> Unit) {
        action()
        waitFor { !vm.uiState.value.isBusy }
    }

    /**
     * Decodes a JSON friend list from a peer's API reply and keeps only the user ids;
     * ignoreUnknownKeys lets the decode accept fields that FriendSummary does not declare.
     */
    private fun ids(json: String) =
        Json { ignoreUnknownKeys = true }.decodeFromString<List<FriendSummary>>(json).map { it.userId }

    @Test
    fun uploadedAvatarReachesTheServerAsCroppedWebpInBothSizesAndShows() {
        val file = File(app.cacheDir, "picked.png")
        // A 400×300 picture that is not square, so the equal sides checked below show that the
        // upload was cropped.
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file)
        vm.uploadAvatar(Uri.fromFile(file))
        // A non-null avatarUrl in the UI state marks the end of the upload, after which the server
        // account holds both blobs.
        waitFor { vm.uiState.value.profile?.avatarUrl != null }
        val account = server.accounts[me]!!
        for ((blob, side) in listOf(account.avatarLarge!! to 300, account.avatarThumb!! to 160)) {
            // WebP data sits in a RIFF container, so the first four bytes must read "RIFF".
            assertEquals("RIFF", blob.bytes.copyOf(4).decodeToString())
            val bitmap = BitmapFactory.decodeByteArray(blob.bytes, 0, blob.bytes.size)
            assertEquals(side to side, bitmap.width to bitmap.height)
        }
        assertNull(vm.uiState.value.errorMessage)
    }

    @Test
    fun friendRequestsFromOtherAccountsAreAcceptedAndRejected() {
        // Two new accounts register on the server and each sends me a friend request; they are
        // destructured into a and b.
        val (a, b) = List(2) { TestPeer(server.url).register().apply { api("POST", "v1/friends/request/$me") } }
        vm.observe()
        waitFor { vm.uiState.value.friendRequests.size == 2 }
        vm.acceptFriend(a.userId)
        // Both reloads of the accept must land before the reject, or its late list comes after.
        waitFor { vm.uiState.value.let { it.friends.map { f -> f.userId } == listOf(a.userId) && it.friendRequests.size == 1 } }
        vm.rejectFriend(b.userId)
        waitFor { vm.uiState.value.friendRequests.isEmpty() }
        // After the accept, a's friend list holds exactly me.
        assertEquals(listOf(me), ids(a.api("GET", "v1/friends")))
        // b is neither a friend nor pending: its friend list and its own incoming request list are
        // both empty.
        assertEquals(emptyList<Long>(), ids(b.api("GET", "v1/friends")) + ids(b.api("GET", "v1/friends/requests")))
    }

    @Test
    fun eachRefusalOfTheEmailFormShowsItsMessage() {
        fun emailError() = vm.uiState.value.emailError
        // An address without "@" is refused before any code is issued.
        settle { vm.requestCode("not-an-email") }
        assertEquals("Invalid email address", emailError())

        val mine = "mine$me@example.org"
        settle { vm.requestCode(mine) }
        // The code "0" is expected not to match the one the server issued for this address.
        settle { vm.verifyCode(EmailMode.BIND, mine, "0") }
        assertEquals("Invalid or expired code", emailError())

        val taken = "taken$me@example.org"
        // The peer binds taken first, so binding it to me afterwards is refused as already in use.
        val peer = TestPeer(server.url).register()
        peer.api("POST", "v1/auth/email/request-code", """{"email":"$taken","locale":"en"}""")
        peer.api("POST", "v1/auth/email/verify-code", """{"email":"$taken","code":"${server.lastCode(taken)}"}""")
        settle { vm.requestCode(taken) }
        settle { vm.verifyCode(EmailMode.BIND, taken, server.lastCode(taken)!!) }
        assertEquals("This email is already in use", emailError())

        val unbound = "nobody$me@example.org"
        settle { vm.requestCode(unbound) }
        // Recovery with an address that no account has bound must fail and leave the session on
        // me, as the check two lines down asserts.
        settle { vm.verifyCode(EmailMode.RECOVER, unbound, server.lastCode(unbound)!!) }
        assertEquals("No account found for this email", emailError())
        assertEquals(me, app.tokenStore.userId)
    }

    @Test
    fun recoveryOnAFreshInstallIsAnnouncedAndRestartsTheApp() {
        val email = "recover$me@example.org"
        settle { vm.requestCode(email) }
        settle { vm.verifyCode(EmailMode.BIND, email, server.lastCode(email)!!) }
        // Clearing the token prefs stands for a fresh install: the next ensureAuthenticated cannot
        // reuse my session and signs in anew.
        app.tokenStore.prefs.edit().clear().commit()
        runBlocking { AuthRepository(app, app.tokenStore).ensureAuthenticated() }
        val events = mutableListOf<Int>()
        // The collector starts on Main.immediate before the recovery, so it catches the event that
        // the recovery emits.
        CoroutineScope(Dispatchers.Main.immediate).launch { vm.savedEvents.collect { events += it } }

        settle { vm.requestCode(email) }
        settle { vm.verifyCode(EmailMode.RECOVER, email, server.lastCode(email)!!) }
        assertEquals(me, app.tokenStore.userId)
        assertEquals(listOf(R.string.account_recovered), events)
        // The recovery restarts the app by starting MainActivity with NEW_TASK and CLEAR_TASK,
        // which the next two asserts check.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals("com.dalvebex.app.MainActivity", restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    @Test
    fun profileLinksParseBackAndOtherCodesDoNot() {
        // A link built for id 42 must parse back to 42.
        assertEquals(42L, parse(profileLink(42)))
        // Each of these must give null: no input, a foreign URL, a missing id, a non-numeric id
        // and a negative id. assertNull receives each input as its failure message.
        listOf(null, "https://example.org/42", "nearby://profile/", "nearby://profile/x", "nearby://profile/-3")
            .forEach { assertNull(it, parse(it)) }
    }
}
