/*
 * The encrypted chat data layer between the app and a test peer on the replacement server: key
 * publishing, messages both ways (live and through the offline queue), the local history, and a
 * message that cannot be decrypted.
 */
package com.dalvebex.app.data.chat

import androidx.test.core.app.ApplicationProvider
import com.dalvebex.app.AppScopes
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.testing.TestPeer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatDataTest {
    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    /**
     * A getter, so every use reads the application's current repository.
     */
    private val repo get() = app.chatRepository
    /**
     * The test reads the server's accounts, attachments and security events directly to check what
     * the app did.
     */
    private val server = TestBackend.server
    private var me = 0L
    private lateinit var peer: TestPeer

    /**
     * Both sides publish keys before each test so either one can start an encrypted session.
     */
    @Before
    fun signIn() = runBlocking {
        AuthRepository(app, app.tokenStore).ensureAuthenticated()
        app.signalKeyManager.ensureKeysPublished()
        me = app.tokenStore.userId!!
        peer = TestPeer(server.url).register().publishKeys()
    }

    /**
     * Stops the app's socket so nothing from this test keeps running into the next one.
     */
    @After
    fun stop() = repo.stopListening()

    private fun jpeg(): ByteArray {
        val img = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        // Red is x * 6 and green is y * 8, at most 234 and 232, so every channel stays below 256;
        // the exact bytes are compared after the round trip.
        for (x in 0 until 40) for (y in 0 until 30) img.setRGB(x, y, (x * 6 shl 16) or (y * 8 shl 8))
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    /** Starts listening and waits until the server holds the socket. */
    private suspend fun listen() {
        repo.startListening()
        // Polls every 50 ms for up to 10 seconds; the !! fails if the server has no account for
        // the app's user.
        withTimeout(10_000) { while (server.accounts[me]!!.sockets.isEmpty()) delay(50) }
    }

    @Test
    fun keysArePublishedOnceAndToppedUpWhenLow() = runBlocking {
        // Keys were already published in signIn, so this second call leaves the count at 100
        // instead of adding more.
        app.signalKeyManager.ensureKeysPublished()
        assertEquals(100, ApiClient.service.preKeyStatus().oneTimePreKeys)
        // Each bundle fetch uses up one one-time prekey: 100 - 85 leaves 15.
        repeat(85) { assertEquals(200, peer.status("v1/signal/keys/$me/bundle")) }
        assertEquals(15, ApiClient.service.preKeyStatus().oneTimePreKeys)
        // At 15 the count is low enough for a top-up of 100, giving 115.
        app.signalKeyManager.replenishPreKeysIfNeeded()
        assertEquals(115, ApiClient.service.preKeyStatus().oneTimePreKeys)
    }

    @Test
    fun textPhotoAndLocationFromTheAppArriveDecryptableAtThePeer() = runBlocking {
        val photo = jpeg()
        repo.sendText(peer.userId, "hello peer")
        repo.sendImage(peer.userId, photo)
        repo.sendLocation(peer.userId, SharedLocation(52.52, 13.405, "Alexanderplatz"))
        // Pairs arrive in send order; the second part is the decrypted payload.
        val got = peer.pullOffline().map { it.second }
        assertEquals("hello peer", got[0].text)
        assertArrayEquals(photo, peer.downloadImage(got[1]))
        assertEquals(SharedLocation(52.52, 13.405, "Alexanderplatz"), got[2].location)
        assertEquals(peer.userId, repo.conversations().single().peerUserId)
    }

    @Test
    fun peerMessagesArriveThroughTheOfflinePullAndLive() = runBlocking {
        peer.send(me, ChatPayload(kind = "text", text = "while offline"))
        // A message comes out of the offline pull only once; the second pull is empty.
        assertEquals("while offline", repo.pullOfflineMessages().single().text)
        assertTrue(repo.pullOfflineMessages().isEmpty())

        listen()
        // UNDISPATCHED subscribes to incomingMessages before the photo is sent, so its emission
        // cannot be missed.
        val live = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { repo.incomingMessages.first() } }
        val photo = jpeg()
        peer.sendImage(me, photo)
        assertArrayEquals(photo, live.await().imageBytes)
        // Waits up to 50 × 50 ms for the server to drop the peer's attachment after the app has
        // downloaded it.
        repeat(50) { if (server.attachments.values.any { it.from == peer.userId }) delay(50) }
        assertTrue(server.attachments.values.none { it.from == peer.userId })
    }

    @Test
    fun historySurvivesANewStoreAndIsNotKeptInPlainText() = runBlocking {
        repo.sendText(peer.userId, "SECRET-OUT")
        peer.send(me, ChatPayload(kind = "text", text = "SECRET-IN"))
        repo.pullOfflineMessages()
        val reopened = ChatHistoryStore(app)
        // A second repository over the reopened store must return both directions in order, which
        // shows the history was written to disk and not just held in memory.
        val history = ChatRepository(app.signalKeyManager, reopened, ChatWebSocketClient(app.tokenStore, AppScopes.scope), AppScopes.scope, "").loadHistory(peer.userId)
        assertEquals(listOf("SECRET-OUT", "SECRET-IN"), history.map { it.text })
        // Both stores are closed before the files are read.
        reopened.close(); repo.historyStore.close()
        val files = app.getDatabasePath("chat_history.db").parentFile!!.listFiles()!!
        // ISO_8859_1 maps each byte to one character, so plain "SECRET" would show up in any
        // database file, including journals.
        files.forEach { assertFalse(it.name, String(it.readBytes(), Charsets.ISO_8859_1).contains("SECRET")) }
    }

    @Test
    fun anUndecryptableMessageIsReportedAndTheNextStillArrives() = runBlocking {
        peer.send(me, ChatPayload(kind = "text", text = "first"))
        // Takes the first message off the queue so that the unreadable one comes next.
        repo.pullOfflineMessages()
        listen()
        val next = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(10_000) { repo.incomingMessages.first() } }
        // Sends 80 counting bytes as a type 2 message, which the app cannot decrypt.
        peer.sendRaw(me, 2, Base64.getEncoder().encodeToString(ByteArray(80) { it.toByte() }))
        peer.send(me, ChatPayload(kind = "text", text = "still works"))
        // The unreadable message emits nothing, so the first emission is the valid one after it.
        assertEquals("still works", next.await().text)
        // Waits up to 5 seconds for the report; single also requires that exactly one was filed.
        repeat(50) { if (server.securityEvents.none { it.userId == me }) delay(100) }
        // The field is a JSON string, so its toString keeps the quotes.
        assertEquals("\"decrypt_failed\"", server.securityEvents.single { it.userId == me }.fields["type"].toString())
    }
}
