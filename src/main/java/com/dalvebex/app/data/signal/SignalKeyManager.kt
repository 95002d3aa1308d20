/*
 * Manages this device's Signal protocol keys and sessions for end-to-end messaging with other
 * users, each addressed by user id. The identity and a persistent protocol store are created
 * lazily on first use and shared by every method. `ensureKeysPublished` must run first: it saves
 * generated prekeys to the store and uploads their public halves. `replenishPreKeysIfNeeded` later
 * tops up the server pools, and a SharedPreferences counter keeps prekey ids increasing across
 * both. `ensureSessionWith` builds a session from a peer's fetched bundle, after which `encrypt`
 * and `decrypt` wrap `SessionCipher` and tag each ciphertext with its message kind.
 */
package com.dalvebex.app.data.signal

import android.content.Context
import android.util.Base64

import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.AddPreKeysRequest
import com.dalvebex.app.data.network.dto.KyberPreKeyDto
import com.dalvebex.app.data.network.dto.OneTimePreKeyDto
import com.dalvebex.app.data.network.dto.RegisterKeysRequest
import com.dalvebex.app.data.network.dto.SignedPreKeyDto

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

class SignalKeyManager(private val context: Context) {

    /**
     * Holds only the published flag and the next free prekey id, which together decide whether and
     * where key generation happens.
     */
    private val prefs = context.getSharedPreferences("nearby_signal_meta", Context.MODE_PRIVATE)

    private val identity: LocalIdentity by lazy {
        SignalIdentityStorage.loadOrCreate(context)
    }

    /**
     * Every key generated below is written to this store, so the private halves of uploaded
     * prekeys are available locally when a peer's message references them.
     */
    val store: PersistentSignalProtocolStore by lazy {
        PersistentSignalProtocolStore(context, identity.keyPair, identity.registrationId)
    }

    /**
     * Each user is treated as a single device with id 1, and the address name is the decimal user
     * id.
     */
    private fun addressOf(userId: Long) = SignalProtocolAddress(userId.toString(), 1)

    /** Encrypts plaintext for the given recipient; the envelope type follows the produced message type. */
    fun encrypt(recipientUserId: Long, plaintext: ByteArray): EncryptedEnvelope {
        val cipher = SessionCipher(store, addressOf(recipientUserId))
        val message = cipher.encrypt(plaintext)
        // Only the prekey message type maps to PREKEY; every other type the cipher returns is sent
        // as WHISPER.
        val type = if (message.type == CiphertextMessage.PREKEY_TYPE)
            NearbyMessageType.PREKEY else NearbyMessageType.WHISPER
        return EncryptedEnvelope(type, message.serialize())
    }

    /** Decrypts an envelope from the given sender based on its message type. */
    fun decrypt(senderUserId: Long, envelope: EncryptedEnvelope): ByteArray {
        val cipher = SessionCipher(store, addressOf(senderUserId))
        return when (envelope.messageType) {
            NearbyMessageType.PREKEY -> cipher.decrypt(PreKeySignalMessage(envelope.ciphertext))
            NearbyMessageType.WHISPER -> cipher.decrypt(SignalMessage(envelope.ciphertext))
        }
    }

    /** Uploads this device's key bundle to the backend if not already published. */
    suspend fun ensureKeysPublished() {
        // Once the flag is set, nothing is generated or uploaded again until
        // `resetForAccountSwitch` clears it.
        if (prefs.getBoolean(KEY_PUBLISHED, false)) return

        // Store the signed prekey locally so X3DH can reference it by id when a peer's bundle is consumed.
        val signedPreKeyPair = ECKeyPair.generate()
        val signature = identity.keyPair.privateKey.calculateSignature(signedPreKeyPair.publicKey.serialize())
        // The signed prekey id is always 1, so each republish overwrites the previous local
        // record.
        store.storeSignedPreKey(
            1,
            SignedPreKeyRecord(1, System.currentTimeMillis(), signedPreKeyPair, signature),
        )

        // One-time EC and Kyber prekeys share the same id range.
        val startKeyId = prefs.getInt(KEY_NEXT_PREKEY_ID, 1)
        ApiClient.service.registerSignalKeys(
            RegisterKeysRequest(
                identity.keyPair.publicKey.serialize().toBase64(),
                identity.registrationId,
                SignedPreKeyDto(
                    keyId = 1,
                    publicKey = signedPreKeyPair.publicKey.toBase64(),
                    signature = signature.toBase64(),
                ),
                generateOneTimePreKeys(startKeyId, PREKEY_BATCH_SIZE),
                generateKyberPreKeys(startKeyId, PREKEY_BATCH_SIZE),
                // Last-resort Kyber prekey.
                generateKyberPreKey(LAST_RESORT_KYBER_PREKEY_ID),
            ),
        )
        // The flag and counter are saved only after the upload call returns. If it throws, the
        // keys stay in the store but the next call regenerates the same ids and overwrites them.
        prefs.edit()
            .putInt(KEY_NEXT_PREKEY_ID, startKeyId + PREKEY_BATCH_SIZE)
            .putBoolean(KEY_PUBLISHED, true)
            .apply()
    }

    /** Performs X3DH against a peer's published bundle if no session exists yet. */
    suspend fun ensureSessionWith(peerUserId: Long) {
        val address = addressOf(peerUserId)
        // An existing session means no network call is made.
        if (store.containsSession(address)) return

        val bundle = ApiClient.service.getPreKeyBundle(peerUserId)
        val preKey = bundle.oneTimePreKey
        // A missing one-time prekey is passed as id -1 with no public key.
        val preKeyBundle = PreKeyBundle(
            bundle.registrationId,
            1, // deviceId
            preKey?.keyId ?: -1,
            if (preKey != null) ECPublicKey(preKey.publicKey.fromBase64()) else null,
            bundle.signedPreKey.keyId,
            ECPublicKey(bundle.signedPreKey.publicKey.fromBase64()),
            bundle.signedPreKey.signature.fromBase64(),
            IdentityKey(bundle.identityKey.fromBase64()),
            bundle.kyberPreKey.keyId,
            KEMPublicKey(bundle.kyberPreKey.publicKey.fromBase64()),
            bundle.kyberPreKey.signature.fromBase64(),
        )
        // This builds the session in the store from the bundle, so later `encrypt` calls for this
        // peer use it.
        SessionBuilder(store, address).process(preKeyBundle)
    }

    /**
     * Tops up the server's one-time EC and Kyber prekey pools when they run low, and uploads a
     * last-resort Kyber prekey if the server reports none.
     */
    suspend fun replenishPreKeysIfNeeded() {
        // Before the first publish there are no server pools to top up.
        if (!prefs.getBoolean(KEY_PUBLISHED, false)) return
        val status = ApiClient.service.preKeyStatus()
        // Nothing is sent only when both pools hold at least 20 keys and a last-resort key exists.
        if (status.oneTimePreKeys >= PREKEY_LOW_WATERMARK && status.kyberPreKeys >= PREKEY_LOW_WATERMARK
            && status.hasLastResortKyberKey
        ) return

        // If the counter is missing, this defaults to 101, which is just past the first batch's
        // ids.
        val startKeyId = prefs.getInt(KEY_NEXT_PREKEY_ID, PREKEY_BATCH_SIZE + 1)
        ApiClient.service.addPreKeys(
            AddPreKeysRequest(
                if (status.oneTimePreKeys < PREKEY_LOW_WATERMARK)
                    generateOneTimePreKeys(startKeyId, PREKEY_BATCH_SIZE) else emptyList(),
                if (status.kyberPreKeys < PREKEY_LOW_WATERMARK)
                    generateKyberPreKeys(startKeyId, PREKEY_BATCH_SIZE) else emptyList(),
                // Only uploaded when the server has no last-resort Kyber key.
                if (status.hasLastResortKyberKey) null
                    else generateKyberPreKey(LAST_RESORT_KYBER_PREKEY_ID),
            ),
        )
        // The counter advances by 100 even when one of the lists was empty, so some ids may go
        // unused. For example, a start of 101 leaves 201 as the next id.
        prefs.edit().putInt(KEY_NEXT_PREKEY_ID, startKeyId + PREKEY_BATCH_SIZE).apply()
    }

    /** Clears stored peer state and marks the keys as unpublished so they are uploaded again. */
    fun resetForAccountSwitch() {
        // Only the published flag is reset. The prekey id counter is kept, so the next publish
        // continues numbering from where it left off.
        store.clearPeerState()
        prefs.edit().putBoolean(KEY_PUBLISHED, false).apply()
    }

    // --- helpers ---

    private fun generateOneTimePreKeys(startKeyId: Int, count: Int) = (0 until count).map { offset ->
        val keyId = startKeyId + offset
        val keyPair = ECKeyPair.generate()
        // The record is stored before its public key is returned for upload, so every uploaded id
        // has a local private key.
        store.storePreKey(keyId, PreKeyRecord(keyId, keyPair))
        OneTimePreKeyDto(keyId = keyId, publicKey = keyPair.publicKey.toBase64())
    }

    /** Generates a signed Kyber-1024 prekey, stores it locally and returns its upload form. */
    private fun generateKyberPreKey(keyId: Int): KyberPreKeyDto {
        // Signed with the identity key over the serialized public key, the same way as the signed
        // EC prekey.
        val kyberKeyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val signature = identity.keyPair.privateKey.calculateSignature(kyberKeyPair.publicKey.serialize())
        store.storeKyberPreKey(
            keyId, KyberPreKeyRecord(keyId, System.currentTimeMillis(), kyberKeyPair, signature),
        )
        return KyberPreKeyDto(
            keyId = keyId,
            publicKey = kyberKeyPair.publicKey.toBase64(),
            signature = signature.toBase64(),
        )
    }

    /**
     * This produces ids from startKeyId to startKeyId + count − 1, each stored locally through
     * `generateKyberPreKey`.
     */
    private fun generateKyberPreKeys(startKeyId: Int, count: Int) =
        (0 until count).map { offset -> generateKyberPreKey(startKeyId + offset) }

    companion object {
        private const val KEY_PUBLISHED = "keys_published"
        private const val KEY_NEXT_PREKEY_ID = "next_prekey_id"
        private const val PREKEY_BATCH_SIZE = 100
        private const val PREKEY_LOW_WATERMARK = 20
        /**
         * Every last-resort upload reuses this fixed id, so generating a new one overwrites the
         * local record for it.
         */
        const val LAST_RESORT_KYBER_PREKEY_ID = 16777215
    }
}

/**
 * NO_WRAP produces a single-line string with no line breaks, and `fromBase64` decodes with the
 * same flag.
 */
private fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

private fun ECPublicKey.toBase64(): String = serialize().toBase64()

private fun KEMPublicKey.toBase64(): String = serialize().toBase64()

fun String.fromBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
