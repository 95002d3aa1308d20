/*
 * The Chat tab and a conversation as the app wires them (view models from their factories, the
 * screens collecting their state, observe started from the composition), signed in against the
 * replacement server with a TestPeer on the other side: a message arriving shows in the list and
 * opens it; a conversation is deleted from the list; text and a photo picked from a content URI
 * are sent, shown and received; emojis from the grid and a pasted image (after the question) are
 * sent; two selected messages are deleted; a blank message is not sent;
 * a deleted peer and a refused send end in their own states.
 */
package com.dalvebex.app.ui.chat

import android.Manifest
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.chat.ChatPayload
import com.dalvebex.app.testing.TestPeer
import java.io.File
import kotlinx.coroutines.runBlocking
import net.nearbyapp.BuildConfig
import net.nearbyapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Every test runs signIn first and stop afterwards, so each starts signed in, with the chat
 * repository listening and a freshly registered peer whose keys are published. chatList and
 * conversation each call setContent on the rule, which the rule allows only once per test, so a
 * test draws either the list or a conversation.
 */
@RunWith(AndroidJUnit4::class)
class ChatScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    private lateinit var peer: TestPeer
    /**
     * The signed-in user's id; it stays 0 until signIn reads it from the token store.
     */
    private var me = 0L

    @Before
    fun signIn() = runBlocking {
        // Granted, so opening a conversation does not ask for it through a test's registry.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Authentication runs before userId is read below; without a stored id the !! would fail
        // the setup.
        AuthRepository(app, app.tokenStore).ensureAuthenticated()
        app.signalKeyManager.ensureKeysPublished()
        // Messages the peer sends reach the list and the conversation through this listening,
        // which stop ends after the test.
        app.chatRepository.startListening()
        me = app.tokenStore.userId!!
        // The peer registers against the server at INDEXER_BASE_URL and publishes its own keys, so
        // messages can be sent to it and received from it.
        peer = TestPeer(BuildConfig.INDEXER_BASE_URL).register().publishKeys()
    }

    /**
     * Ends the listening started in signIn so it does not carry into the next test.
     */
    @After
    fun stop() = app.chatRepository.stopListening()

    /** Waits for [check], running what background work posted to the main looper meanwhile. */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /**
     * Matches nodes whose text equals [text]; fetchSemanticsNodes returns an empty list instead of
     * failing, so this can be polled by waitFor.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The Chat tab as NearbyAppContent draws it; returns its view model. */
    private fun chatList(onOpen: (Long) -> Unit = {}): ChatListViewModel {
        // The factory is called directly rather than through a ViewModelProvider, so no store owns
        // or clears this view model.
        val vm = ChatListViewModel.Factory(app).create(ChatListViewModel::class.java)
        compose.setContent {
            val state by vm.uiState.collectAsState()
            // Keyed on Unit, observe starts once when the content is first composed and is
            // cancelled when it leaves the composition.
            LaunchedEffect(Unit) { vm.observe() }
            ChatListScreen(state, onOpen, { vm.deleteConversation(it) })
        }
        return vm
    }

    /** The conversation with the peer as NearbyAppContent draws it; returns its view model. */
    private fun conversation(registry: ActivityResultRegistry? = null): ChatViewModel {
        // The factory is keyed by the peer's id, so the conversation shown is with the test peer.
        val vm = ChatViewModel.Factory(peer.userId, app).create(ChatViewModel::class.java)
        compose.setContent {
            val state by vm.uiState.collectAsState()
            val owner = LocalLifecycleOwner.current
            // observe is restarted only if the view model or the lifecycle owner changes.
            LaunchedEffect(vm, owner) { vm.observe(owner) }
            // The screen is kept as a composable lambda so it can be drawn either directly or
            // inside the provider below.
            val screen = @Composable {
                ChatScreen(
                    state, { vm.sendText(it) }, { vm.sendImage(it) }, { vm.sendLocation() },
                    ChatSelectionActions({ vm.toggleSelected(it) }, { vm.deleteSelected() }, { vm.stopSelecting() }),
                )
            }
            // With a registry, the screen's result launchers register with it instead of the
            // default owner, so a test can answer the image picker itself.
            if (registry == null) screen() else CompositionLocalProvider(
                LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                    override val activityResultRegistry: ActivityResultRegistry = registry
                },
                content = screen,
            )
        }
        return vm
    }

    private fun type(text: String) {
        // onNode fails unless exactly one node has a set-text action, so the screen must show a
        // single editable field.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription(app.getString(R.string.send)).performClick()
    }

    @Test
    fun listShowsAConversationWhenAMessageArrivesAndOpensIt() {
        // Stays null unless the list calls onOpen.
        var opened: Long? = null
        chatList { opened = it }
        // The message reaches the app through the listening started in signIn, and its text
        // becomes the row's preview.
        peer.send(me, ChatPayload(kind = "text", text = "hello from peer"))
        waitFor { shows("hello from peer") }
        compose.onNodeWithText("hello from peer").performClick()
        assertEquals(peer.userId, opened)
    }

    @Test
    fun holdingARowAndConfirmingDeletesTheConversation() {
        // The message is written straight into the history store, with no server round trip,
        // before the list is drawn.
        app.chatRepository.historyStore.insertText("old news", false, peer.userId)
        val vm = chatList()
        waitFor { shows("old news") }
        // The long press brings up the delete choice, which the next line confirms.
        compose.onNodeWithText("old news").performTouchInput { longClick(durationMillis = 1_000) }
        compose.onNodeWithText(app.getString(R.string.chat_delete)).performClick()
        compose.waitForIdle()
        // The deletion is checked at three levels: the view model's state, the stored history and
        // the repository's conversation list.
        assertTrue(vm.uiState.value.conversations.isEmpty())
        assertTrue(runBlocking { app.chatRepository.loadHistory(peer.userId) }.isEmpty())
        assertTrue(runBlocking { app.chatRepository.conversations() }.isEmpty())
    }

    @Test
    fun typedTextIsSentShownAndReceived() {
        val vm = conversation()
        type("hi there")
        waitFor { vm.uiState.value.messages.any { it.text == "hi there" && it.isOutgoing } }
        compose.onNodeWithText("hi there").assertExists()
        // pullOffline yields pairs of sender and payload; comparing whole lists also proves
        // exactly one message arrived.
        assertEquals(listOf(me to "hi there"), peer.pullOffline().map { it.first to it.second.text })
    }

    /** A red JPEG that a gallery app serves as a content URI. */
    private fun pickedImage(): Uri {
        // Writes a 64 by 48 bitmap filled with red, compressed as JPEG at quality 90, into the
        // cache directory that PickedImages serves files from.
        File(app.cacheDir, "picked.jpg").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Registers the provider under the authority test.picked; the URI's last segment,
        // picked.jpg, names the cache file it opens.
        Robolectric.setupContentProvider(PickedImages::class.java, "test.picked")
        return Uri.parse("content://test.picked/picked.jpg")
    }

    @Test
    fun photoPickedFromAContentUriIsSentAndShownAsABubble() {
        val picked = pickedImage()
        // The album picker answers at once with the content URI.
        val registry = object : ActivityResultRegistry() {
            // Instead of starting an activity, the launch at once dispatches the picked URI back
            // for the same request code, as if the album picker had returned it.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked)
            }
        }
        val vm = conversation(registry)
        compose.onNodeWithContentDescription(app.getString(R.string.attach_image)).performClick()
        compose.onNodeWithText(app.getString(R.string.choose_from_album)).performClick()
        // A node described as a photo means the image bubble has been drawn.
        waitFor { compose.onAllNodes(hasContentDescription(app.getString(R.string.photo))).fetchSemanticsNodes().isNotEmpty() }
        // single also fails if more than one message is in the state.
        assertTrue(vm.uiState.value.messages.single().run { isOutgoing && imageBytes != null })
        val (from, payload) = peer.pullOffline().single()
        assertEquals(me to "image", from to payload.kind)
        val jpeg = peer.downloadImage(payload)
        // An image received as JPEG must begin with the two bytes 0xFF and 0xD8, so this checks
        // the peer got a JPEG back.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), jpeg[0] to jpeg[1])
    }

    @Test
    fun emojisFromTheGridAndAPastedImageAreSent() {
        val vm = conversation()
        // Opens the emoji grid.
        compose.onNodeWithContentDescription(app.getString(R.string.emoji)).performClick()
        // Focus on the field closes the grid.
        compose.onNode(hasSetTextAction()).performClick()
        // Focusing the field closed the grid, so its emojis are gone.
        compose.onNodeWithText("😀").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("See you at 5 ")
        compose.onNodeWithContentDescription(app.getString(R.string.emoji)).performClick()
        compose.onNodeWithText("😀").performClick()
        compose.onNodeWithText("👍").performClick()
        compose.onNodeWithContentDescription(app.getString(R.string.send)).performClick()
        waitFor { vm.uiState.value.messages.any { it.isOutgoing } }
        // Tapped emojis go in at the cursor, after the typed text.
        assertEquals(listOf(me to "See you at 5 😀👍"), peer.pullOffline().map { it.first to it.second.text })

        // The !! fails the test if no clipboard service is available.
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The clip is described as image/jpeg and carries the picked file's content URI, so a
        // paste treats it as an image and not as text.
        clipboard.setPrimaryClip(ClipData(ClipDescription("image", arrayOf("image/jpeg")), ClipData.Item(pickedImage())))
        // Kept as a lambda because the image is pasted twice: once to cancel, once to send.
        val paste = { compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.PasteText) }
        paste()
        // Cancelling the question must send nothing, which the empty pull below confirms.
        compose.onNodeWithText(app.getString(R.string.cancel)).performClick()
        compose.waitForIdle()
        assertTrue(peer.pullOffline().isEmpty())
        paste()
        // The second paste shows the question again, identified by its title.
        compose.onNodeWithText(app.getString(R.string.paste_image_title)).assertExists()
        // The composer's send button is found by content description, while this one is matched by
        // text, so this tap confirms the dialog.
        compose.onNodeWithText(app.getString(R.string.send)).performClick()
        // Two outgoing messages: the emoji text sent earlier and the pasted image.
        waitFor { vm.uiState.value.messages.count { it.isOutgoing } == 2 }
        assertEquals("image", peer.pullOffline().single().second.kind)
    }

    @Test
    fun twoSelectedMessagesAreDeleted() {
        // Three messages are stored directly, in the order one, two, three.
        listOf("one", "two", "three").forEach { app.chatRepository.historyStore.insertText(it, true, peer.userId) }
        val vm = conversation()
        waitFor { shows("three") }
        // Selection mode is entered through the view model rather than by a gesture.
        vm.startSelecting()
        compose.onNodeWithText("one").performClick()
        compose.onNodeWithText("two").performClick()
        // The delete button's label carries the count of selected messages in parentheses, so with
        // two selected it reads the delete string followed by " (2)"; the next tap confirms.
        compose.onNodeWithText(app.getString(R.string.chat_delete) + " (2)").performClick()
        compose.onNodeWithText(app.getString(R.string.chat_delete)).performClick()
        // Of three messages, only the unselected one is left.
        waitFor { vm.uiState.value.messages.size == 1 }
        assertEquals(listOf("three"), runBlocking { app.chatRepository.loadHistory(peer.userId) }.map { it.text })
        compose.onNodeWithText("one").assertDoesNotExist()
    }

    @Test
    fun blankTextIsNotSent() {
        val vm = conversation()
        // Three spaces count as blank, so nothing may be stored, shown or delivered.
        type("   ")
        compose.waitForIdle()
        assertTrue(vm.uiState.value.messages.isEmpty())
        assertTrue(runBlocking { app.chatRepository.loadHistory(peer.userId) }.isEmpty())
        assertTrue(peer.pullOffline().isEmpty())
    }

    @Test
    fun sendingToADeletedPeerMarksItDeletedWithoutAnError() {
        val vm = conversation()
        // Waiting for the peer's name makes sure the conversation has loaded before the peer's
        // account goes away.
        waitFor { vm.uiState.value.peerName != null }
        peer.deleteAccount()
        type("still there?")
        // Both flags are waited for, so the checks below run only after the send has finished.
        waitFor { vm.uiState.value.peerDeleted && !vm.uiState.value.isSending }
        assertNull(vm.uiState.value.errorMessage)
        // The peer is also recorded in the profile repository's set of deleted users.
        assertTrue(peer.userId in app.profileRepository.deletedUsers)
    }

    @Test
    fun aRefusedSendAsksToWaitForAReply() {
        // The peer blocks this account before the conversation opens, so the server refuses the
        // send.
        peer.block(me)
        val vm = conversation()
        type("hello?")
        waitFor { vm.uiState.value.errorMessage != null }
        // The refusal surfaces as the wait-for-reply message, both in the state and on screen.
        assertEquals(app.getString(R.string.error_wait_reply), vm.uiState.value.errorMessage)
        compose.onNodeWithText(app.getString(R.string.error_wait_reply)).assertExists()
    }
}

/** Serves files of the app's cache directory as content:// URIs, as a gallery app would. */
class PickedImages : ContentProvider() {
    override fun onCreate() = true
    /**
     * Reports every URI as image/jpeg, whatever its path.
     */
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * Opens, read-only, the cache file named by the URI's last path segment; the !! fail if the
     * provider has no context or the URI has no path.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * Query, insert, delete and update change nothing: query and insert return null, and delete
     * and update report zero rows.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
