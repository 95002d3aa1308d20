/*
 * Moves chat messages and call signals between this device and peers. Outgoing payloads are
 * JSON-encoded, encrypted under a per-peer session by SignalKeyManager and posted to the server.
 * Incoming ones arrive either as WebSocket pushes or from server-side queues, and both go through
 * the same decrypt path. Decrypted chat messages are written to ChatHistoryStore and then emitted
 * on a shared flow, while call signals are only emitted. All session-store work takes one mutex,
 * and images travel as a separately uploaded AES-GCM blob whose key rides inside the encrypted
 * message.
 */
package com.dalvebex.app.data.chat

import android.util.Log
import com.dalvebex.app.data.call.CallSignal
import com.dalvebex.app.data.call.IncomingCallSignal
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.AckRequest
import com.dalvebex.app.data.network.dto.CallSignalRequest
import com.dalvebex.app.data.network.dto.SendMessageRequest
import com.dalvebex.app.data.signal.EncryptedEnvelope
import com.dalvebex.app.data.signal.NearbyMessageType
import com.dalvebex.app.data.signal.SecurityReporter
import com.dalvebex.app.data.signal.SignalKeyManager
import com.dalvebex.app.loadMessages
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Owns the end-to-end-encrypted message pipeline: sending (encrypt, relay via
 * the server), and receiving (decrypt WebSocket pushes and offline-queue
 * pulls, then surface them to the UI as plaintext).
 *
 * Decryption needs the sender's user id to locate the session, which the
 * server supplies alongside each message.
 */
class ChatRepository(
    private val signalKeyManager: SignalKeyManager,
    val historyStore: ChatHistoryStore,
    private val webSocketClient: ChatWebSocketClient,
    scope: CoroutineScope,
    private val imageUnavailableText: String,
) {
    /**
     * Unknown keys are ignored, so a payload or signal carrying fields that ChatPayload or
     * CallSignal lacks still decodes instead of being dropped.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Serializes session-store access (encrypt/decrypt): the WebSocket push path
    // and the offline-queue pull path can overlap.
    private val signalLock = Mutex()
    /**
     * Held for the whole of pullOfflineMessages, so overlapping reconnects fetch, decrypt and ack
     * the queue one after another. Lock order is always pullLock then signalLock, and receive
     * never takes pullLock, so the two cannot deadlock.
     */
    private val pullLock = Mutex()

    // Message ids already handled in this process, so a message that arrives both
    // live and through the offline queue is processed only once.
    private val handledIds = HandledIdsMap()

    /** Decrypted chat messages arriving from peers (live push and pulled queue alike). */
    val _incomingMessages = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 64)
    /**
     * Backed by a 64-slot buffer: emit suspends only when a subscriber falls 64 messages behind.
     * With no subscriber at all the emission is dropped, but receive has already stored the
     * message in the history by then.
     */
    val incomingMessages: SharedFlow<ChatMessage> = _incomingMessages.asSharedFlow()

    /** Call signals from peers. */
    private val _callSignals = MutableSharedFlow<IncomingCallSignal>(extraBufferCapacity = 64)
    /**
     * Same buffering as incomingMessages, but call signals are never stored, so one emitted while
     * nobody collects is gone.
     */
    val callSignals: SharedFlow<IncomingCallSignal> = _callSignals.asSharedFlow()

    /**
     * Both collectors live as long as the given scope, and every connected emission triggers a
     * full pull.
     */
    init {
        // Decrypt every WebSocket push as it arrives; call signals go to the call layer.
        webSocketClient.incoming
            .onEach { push ->
                if (push.type == "call_signal") {
                    receiveCallSignal(push.messageType, push.fromUserId, push.ageMillis, push.ciphertext)
                } else {
                    receive(push.messageType, push.messageId, push.fromUserId, push.ciphertext)
                    // The server keeps a pushed message queued until it is acknowledged.
                    ack(listOf(push.messageId))
                }
            }
            .launchIn(scope)

        // When the socket (re)connects, drain whatever was queued while offline.
        // Delivery is at-least-once: ack only after the pull fully succeeds.
        webSocketClient.connected
            .onEach { runCatching { pullOfflineMessages() }.onFailure { Log.w(TAG, "offline pull failed", it) } }
            .launchIn(scope)

        // History preparation runs on the IO dispatcher, off the thread that constructs the
        // repository.
        scope.launch(Dispatchers.IO, block = HistoryPreparationWork(this))
    }

    /** Fetches queued messages, decrypts them, then acknowledges them server-side. */
    suspend fun pullOfflineMessages(): List<ChatMessage> = pullLock.withLock {
        val pending = ApiClient.service.fetchOfflineMessages()
        // An empty queue returns early, so no ack is sent.
        if (pending.isEmpty()) return emptyList()

        // receive returns null for ids already handled and for undecryptable messages, so 5 queued
        // items with one duplicate and one bad one give 3 messages. All 5 ids are still acked
        // below, so dropped ones are not fetched again.
        val messages = pending.mapNotNull { queued ->
            receive(queued.messageType, queued.messageId, queued.fromUserId, queued.ciphertext)
        }

        // The pull fully succeeded and the rows are stored in the cache; only now
        // is it safe to tell the server to drop them.
        ack(pending.map { it.messageId })
        return messages
    }

    /** Fetches queued call signals and hands them to the call layer. */
    suspend fun pullPendingCallSignals() {
        // A fetch failure propagates to the caller. receiveCallSignal drops undecryptable signals
        // itself, so one bad signal does not stop the rest. Nothing here acks them.
        val pending = ApiClient.service.fetchPendingCallSignals()
        pending.forEach { queued ->
            receiveCallSignal(queued.messageType, queued.fromUserId, queued.ageMillis, queued.ciphertext)
        }
    }

    /** Acknowledges delivered messages so the server deletes them. */
    suspend fun ack(messageIds: List<Long>) {
        // A failed ack is only logged. The messages stay queued on the server and come back on the
        // next pull, where handledIds skips them within this process.
        runCatching { ApiClient.service.ackMessages(AckRequest(messageIds)) }
            .onFailure { Log.w(TAG, "ack failed", it) }
    }

    /**
     * Decrypts one call signal and emits it with its sender and age. Unlike receive, it neither
     * deduplicates nor stores anything.
     */
    suspend fun receiveCallSignal(
        messageType: Int,
        senderUserId: Long,
        ageMillis: Long,
        ciphertext: String,
    ) {
        val signal = signalLock.withLock {
            try {
                // Any failure from the wire-type lookup, Base64, decryption or JSON parsing lands
                // in the catch below.
                val envelope = EncryptedEnvelope(
                    messageType = NearbyMessageType.fromWireValue(messageType),
                    ciphertext = Base64.getDecoder().decode(ciphertext),
                )
                val plaintext = signalKeyManager.decrypt(senderUserId, envelope)
                json.decodeFromString(CallSignal.serializer(), plaintext.toString(Charsets.UTF_8))
            } catch (error: Exception) {
                // Do not surface a decryption detail or plaintext; drop the signal.
                Log.w(TAG, "dropping undecryptable call signal from $senderUserId", error)
                Log.w("SecurityReporter", "security event decrypt_failed peer=$senderUserId")
                // The report is launched only when SecurityReporter.scope is non-null; otherwise
                // the log line above is all that remains.
                SecurityReporter.scope?.launch { SecurityReporter.report("decrypt_failed", senderUserId) }
                // Returns from receiveCallSignal itself, since withLock is inline; the lock is
                // released and nothing is emitted.
                return
            }
        }
        // Emission happens after the lock is released, so a slow collector cannot hold up other
        // decryptions.
        _callSignals.emit(
            IncomingCallSignal(fromUserId = senderUserId, signal = signal, ageMillis = ageMillis),
        )
    }

    /**
     * isOffer only changes the pushKind label sent to the server: "offer" for an offer, "signal"
     * otherwise.
     */
    suspend fun sendCallSignal(peerUserId: Long, signal: CallSignal, isOffer: Boolean) {
        val plaintext = json.encodeToString(CallSignal.serializer(), signal).toByteArray(Charsets.UTF_8)
        val encrypted = signalLock.withLock {
            // Creating the session and encrypting in one lock hold keeps other coroutines away
            // from this peer's session between the two steps.
            signalKeyManager.ensureSessionWith(peerUserId)
            signalKeyManager.encrypt(peerUserId, plaintext)
        }
        ApiClient.service.sendCallSignal(
            CallSignalRequest(
                toUserId = peerUserId,
                messageType = encrypted.messageType.wireValue,
                ciphertext = Base64.getEncoder().encodeToString(encrypted.ciphertext),
                kind = if (isOffer) "offer" else "signal",
            ),
        )
    }

    /**
     * Decrypts one incoming message. A failure is logged and swallowed rather than
     * thrown: one undecryptable message (e.g. after a reinstall lost its session)
     * must not kill the socket collector or abort the whole offline sync.
     */
    suspend fun receive(
        messageType: Int,
        messageId: Long,
        senderUserId: Long,
        ciphertext: String,
    ): ChatMessage? {
        val payload = signalLock.withLock {
            // put returns the previous value, so non-null means this id was already seen, and the
            // return leaves both withLock and receive. The id is recorded before decryption, so a
            // message that fails below is not retried later in this process.
            if (handledIds.put(messageId, Unit) != null) return null
            try {
                val envelope = EncryptedEnvelope(
                    messageType = NearbyMessageType.fromWireValue(messageType),
                    ciphertext = Base64.getDecoder().decode(ciphertext),
                )
                val plaintext = signalKeyManager.decrypt(senderUserId, envelope)
                json.decodeFromString(ChatPayload.serializer(), plaintext.toString(Charsets.UTF_8))
            } catch (error: Exception) {
                // Never decode the plaintext as text: a truncated message being
                // shown as conversation content is worse than dropping it.
                Log.w(TAG, "dropping undecryptable message $messageId from $senderUserId", error)
                Log.w("SecurityReporter", "security event decrypt_failed peer=$senderUserId")
                SecurityReporter.scope?.launch { SecurityReporter.report("decrypt_failed", senderUserId) }
                // Returning null lets the offline pull continue and keeps the WebSocket collector
                // alive.
                return null
            }
        }
        val message = try {
            when {
                // An image needs both blobId and imageKey. An image payload missing either falls
                // to the text branch and is stored as its text, or as an empty string when text is
                // null.
                payload.kind == "image" && payload.blobId != null && payload.imageKey != null -> {
                    val blob = ApiClient.service.downloadAttachment(payload.blobId).bytes()
                    val key = Base64.getDecoder().decode(payload.imageKey)
                    // The blob is a 12-byte IV followed by the ciphertext with its 16-byte tag. A
                    // 1,000-byte blob gives 988 bytes of ciphertext and 972 of image. A blob
                    // shorter than 12 bytes throws here and ends up as the placeholder text.
                    val iv = blob.copyOfRange(0, 12)
                    val ciphertext = blob.copyOfRange(12, blob.size)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        SecretKeySpec(key, "AES"),
                        GCMParameterSpec(128, iv),
                    )
                    // doFinal checks the tag, so a wrong key or an altered blob throws and falls
                    // to the placeholder.
                    val image = cipher.doFinal(ciphertext)
                    // A rejected image is deleted from the server before the throw, then recorded
                    // as the placeholder text.
                    if (!image.acceptable()) {
                        runCatching { ApiClient.service.deleteAttachment(payload.blobId) }
                        throw IllegalArgumentException("rejected image (${image.size} bytes)")
                    }
                    // Durably cache the image (with its usual retention limit)
                    // before removing the only other copy on the server.
                    val stored = historyStore.insert(senderUserId, false, MessageKind.IMAGE, image)
                    // The emitted message carries the decrypted bytes plus the stored row's id and
                    // createdAt.
                    val received = ChatMessage(
                        id = stored.id,
                        peerUserId = senderUserId,
                        isOutgoing = false,
                        kind = MessageKind.IMAGE,
                        text = null,
                        imageBytes = image,
                        createdAt = stored.createdAt,
                    )
                    // The server copy is deleted only after the local insert has returned. A
                    // failed delete is logged and the blob is left in place.
                    runCatching {
                        ApiClient.service.deleteAttachment(payload.blobId)
                    }.onFailure { Log.w(TAG, "attachment delete failed; retention will purge it", it) }
                    received
                }
                // The location and text inserts return the ChatMessage directly.
                payload.kind == "location" && payload.location != null ->
                    historyStore.insertLocation(senderUserId, false, payload.location)
                else -> historyStore.insertText(payload.text ?: "", isOutgoing = false, peerUserId = senderUserId)
            }
        } catch (error: Exception) {
            // Any failure in this block, including a failed text or location insert, is stored as
            // the image-unavailable text. Each newly handled id therefore still yields one stored
            // row.
            Log.w(TAG, "attachment for message $messageId unavailable", error)
            historyStore.insertText(imageUnavailableText, isOutgoing = false, peerUserId = senderUserId)
        }
        _incomingMessages.emit(message)
        return message
    }

    /** Encrypts and sends to a single recipient. */
    suspend fun sendText(peerUserId: Long, text: String) {
        // The row is stored only after the send returns, so a failed send throws without leaving
        // an outgoing row.
        sendPayload(peerUserId, ChatPayload(kind = "text", text = text))
        historyStore.insertText(text, isOutgoing = true, peerUserId = peerUserId)
    }

    /** Shares a map link and an address preview, both end-to-end encrypted. */
    suspend fun sendLocation(peerUserId: Long, location: SharedLocation) {
        // The text field is a readable fallback: the address, a space and the map URL, or just the
        // pin and URL when the address is null.
        sendPayload(
            peerUserId,
            ChatPayload(
                kind = "location",
                text = "📍 ${location.address?.plus(" ") ?: ""}${location.webMapUrl()}",
                location = location,
            ),
        )
        historyStore.insertLocation(peerUserId, isOutgoing = true, location)
    }

    /** Sends compressed JPEG bytes as an encrypted blob. */
    suspend fun sendImage(peerUserId: Long, jpeg: ByteArray) {
        // Fresh AES-256-GCM key per image; the blob is the IV followed by the ciphertext.
        val imageKey = ByteArray(32)
        SecureRandom().nextBytes(imageKey)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No parameters are given, so the cipher generates its own random IV, which the next line
        // reads back.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(imageKey, "AES"))
        val iv = cipher.iv
        // The blob is the IV followed by the ciphertext and tag, the layout that receive splits
        // apart.
        val attachment = AttachmentCrypto.Encrypted(imageKey, iv + cipher.doFinal(jpeg))
        val uploaded = ApiClient.service.uploadAttachment(
            peerUserId,
            attachment.ciphertext.toRequestBody("application/octet-stream".toMediaType()),
        )
        // A missing blobId throws before any message is sent.
        val blobId = uploaded["blobId"] ?: error("Attachment upload did not return a blobId")
        try {
            // The image key travels only inside the encrypted payload; the server receives just
            // the blob.
            sendPayload(
                peerUserId,
                ChatPayload(
                    kind = "image",
                    blobId = blobId,
                    imageKey = Base64.getEncoder().encodeToString(attachment.key),
                ),
            )
        } catch (error: Exception) {
            // Never leak an orphaned encrypted blob when its pointer was not delivered.
            runCatching { ApiClient.service.deleteAttachment(blobId) }
            // The original send error is rethrown after a best-effort delete, whose own failure is
            // ignored.
            throw error
        }
        // The local copy is the unencrypted JPEG, stored only once the pointer was sent.
        historyStore.insert(peerUserId, isOutgoing = true, kind = MessageKind.IMAGE, image = jpeg)
    }

    suspend fun sendPayload(peerUserId: Long, payload: ChatPayload) {
        val plaintext = json.encodeToString(ChatPayload.serializer(), payload).toByteArray(Charsets.UTF_8)
        val encrypted = signalLock.withLock {
            // Create a session to this peer on demand, so an inbox can be messaged
            // before the user ever opened it.
            signalKeyManager.ensureSessionWith(peerUserId)
            signalKeyManager.encrypt(peerUserId, plaintext)
        }
        // The network call runs after signalLock is released, so a slow send does not block
        // incoming decryption.
        // clientMessageId is a fresh UUID on every call, so a caller retrying sendPayload sends
        // under a new id.
        ApiClient.service.sendMessage(
            SendMessageRequest(
                toUserId = peerUserId,
                messageType = encrypted.messageType.wireValue,
                ciphertext = Base64.getEncoder().encodeToString(encrypted.ciphertext),
                clientMessageId = UUID.randomUUID().toString(),
            ),
        )
    }

    /** The conversations with stored messages, newest first. */
    suspend fun conversations(): List<ConversationSummary> =
        withContext(Dispatchers.IO) { historyStore.conversations() }

    /** The stored history with [peerUserId], oldest first. */
    suspend fun loadHistory(peerUserId: Long): List<ChatMessage> =
        withContext(Dispatchers.IO) { loadMessages(peerUserId) }

    /** Records that the conversation with [peerUserId] has been read up to now (local only). */
    suspend fun markRead(peerUserId: Long) {
        withContext(Dispatchers.IO) { historyStore.markRead(peerUserId) }
    }

    /** Opens the live WebSocket. */
    fun startListening() {
        synchronized(webSocketClient) {
            // The started flag makes repeated calls no-ops. Checking and setting it inside the
            // monitor keeps two threads from both connecting.
            if (webSocketClient.started) return
            webSocketClient.started = true
            webSocketClient.connect()
        }
    }

    /**
     * Clearing started lets a later startListening reconnect. 1000 is the WebSocket normal-closure
     * code, and the socket reference is nulled after closing.
     */
    fun stopListening() = synchronized(webSocketClient) {
        webSocketClient.started = false
        webSocketClient.webSocket?.close(1000, "client closing")
        webSocketClient.webSocket = null
    }

    companion object {
        private const val TAG = "ChatRepository"
    }
}
