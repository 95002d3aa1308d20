/*
 * Implements libsignal's SignalProtocolStore over a SQLite database from SignalKeyDatabaseHelper,
 * keeping the local identity key pair and registration id only in memory. Identities, sessions and
 * the three prekey kinds are written as serialized records passed through
 * KeystoreEncryption.encrypt, and pass back through KeystoreEncryption.decrypt when read. The
 * three prekey tables share the private helpers storeRecord, loadRecord, loadAll, exists and
 * delete, keyed by key_id. Sessions and trusted identities are keyed by address name plus device
 * id. Sender keys live only in a map held by this object.
 */
package com.dalvebex.app.data.signal

import android.content.ContentValues
import android.content.Context
import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * The key pair and registration id come in through the constructor and are never written to the
 * database.
 */
class PersistentSignalProtocolStore(
    context: Context,
    private val identityKeyPair: IdentityKeyPair,
    private val localRegistrationId: Int,
) : SignalProtocolStore {
    override fun getIdentityKeyPair(): IdentityKeyPair = identityKeyPair
    override fun getLocalRegistrationId(): Int = localRegistrationId

    /**
     * The helper opens the database lazily through readableDatabase and writableDatabase, so each
     * method runs on whatever thread calls it.
     */
    private val dbHelper = SignalKeyDatabaseHelper(context)
    /**
     * The key is "name:deviceId:distributionId", so one sender on one device can hold a separate
     * record per distribution id. Entries exist only while this instance lives.
     */
    private val senderKeys = ConcurrentHashMap<String, SenderKeyRecord>()

    /**
     * Returns null when no row matches the address and device id, which is how saveIdentity tells
     * a first save from a repeat.
     */
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? {
        return dbHelper.readableDatabase.query(
            "trusted_identity",
            arrayOf("identity_key"),
            "address_name = ? AND device_id = ?",
            arrayOf(address.name, address.deviceId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            IdentityKey(KeystoreEncryption.decrypt(cursor.getBlob(0)))
        }
    }

    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange {
        // Read before the upsert, because after it the stored key is already the new one and no
        // change could be seen.
        val previous = getIdentity(address)
        val values = ContentValues().apply {
            put("address_name", address.name)
            put("device_id", address.deviceId)
            put("identity_key", KeystoreEncryption.encrypt(identityKey.serialize()))
        }
        dbHelper.writableDatabase.upsert("trusted_identity", values)
        // A first save, or saving the same key again, falls through to NEW_OR_UNCHANGED. Only a
        // different stored key counts as replaced.
        if (previous != null && previous != identityKey) {
            // A numeric name such as "42" gives 42; a name such as "alice" gives null.
            val peerId = address.name.toLongOrNull()
            Log.w("SecurityReporter", "security event identity_changed peer=$peerId")
            // When scope is null, no report is launched, but the log line above is still written.
            SecurityReporter.scope?.launch {
                SecurityReporter.report("identity_changed", peerId)
            }
            return IdentityKeyStore.IdentityChange.REPLACED_EXISTING
        }
        return IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
    }

    override fun isTrustedIdentity(address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction): Boolean {
        // Every identity is trusted; key changes are only reported in saveIdentity.
        return true
    }

    /**
     * loadRecord yields null for a missing id, and that null is turned into InvalidKeyIdException
     * here; the other load methods below follow the same pattern.
     */
    override fun loadPreKey(preKeyId: Int): PreKeyRecord {
        return loadRecord("one_time_prekey", preKeyId, ::PreKeyRecord)
            ?: throw InvalidKeyIdException("No such prekey: $preKeyId")
    }

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) = storeRecord("one_time_prekey", preKeyId, record.serialize())
    override fun containsPreKey(preKeyId: Int): Boolean = exists("one_time_prekey", preKeyId)
    override fun removePreKey(preKeyId: Int) = delete("one_time_prekey", preKeyId)

    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord {
        return loadRecord("signed_prekey", signedPreKeyId, ::SignedPreKeyRecord)
            ?: throw InvalidKeyIdException("No such signed prekey: $signedPreKeyId")
    }

    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> = loadAll("signed_prekey", ::SignedPreKeyRecord)
    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) = storeRecord("signed_prekey", signedPreKeyId, record.serialize())
    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean = exists("signed_prekey", signedPreKeyId)
    override fun removeSignedPreKey(signedPreKeyId: Int) = delete("signed_prekey", signedPreKeyId)

    /**
     * A missing session gives a new empty SessionRecord rather than null or an exception.
     */
    override fun loadSession(address: SignalProtocolAddress): SessionRecord {
        return dbHelper.readableDatabase.query(
            "session",
            arrayOf("record"),
            "address_name = ? AND device_id = ?",
            arrayOf(address.name, address.deviceId.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return SessionRecord()
            SessionRecord(KeystoreEncryption.decrypt(cursor.getBlob(0)))
        }
    }

    /**
     * Each address goes through loadSession, so the result has one record per address in the same
     * order, and an address with no session gets an empty record.
     */
    override fun loadExistingSessions(addresses: MutableList<SignalProtocolAddress>): MutableList<SessionRecord> {
        return addresses.map { loadSession(it) }.toMutableList()
    }

    /**
     * Collects every device id stored under the name, in the order the query returns them; an
     * unknown name gives an empty list.
     */
    override fun getSubDeviceSessions(name: String): MutableList<Int> {
        return dbHelper.readableDatabase.query(
            "session",
            arrayOf("device_id"),
            "address_name = ?",
            arrayOf(name),
            null,
            null,
            null
        ).use { cursor ->
            val deviceIds = mutableListOf<Int>()
            while (cursor.moveToNext()) deviceIds += cursor.getInt(0)
            deviceIds
        }
    }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        val values = ContentValues().apply {
            put("address_name", address.name)
            put("device_id", address.deviceId)
            put("record", KeystoreEncryption.encrypt(record.serialize()))
        }
        dbHelper.writableDatabase.upsert("session", values)
    }

    /**
     * Only checks that a row exists; the stored record is not decrypted.
     */
    override fun containsSession(address: SignalProtocolAddress): Boolean {
        return dbHelper.readableDatabase.query(
            "session",
            arrayOf("address_name"),
            "address_name = ? AND device_id = ?",
            arrayOf(address.name, address.deviceId.toString()),
            null,
            null,
            null
        ).use { it.moveToFirst() }
    }

    override fun deleteSession(address: SignalProtocolAddress) {
        dbHelper.writableDatabase.delete("session", "address_name = ? AND device_id = ?", arrayOf(address.name, address.deviceId.toString()))
    }

    override fun deleteAllSessions(name: String) {
        dbHelper.writableDatabase.delete("session", "address_name = ?", arrayOf(name))
    }

    /**
     * Nothing here touches the database, so sender keys survive only as long as this instance.
     */
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) {
        senderKeys["${sender.name}:${sender.deviceId}:$distributionId"] = record
    }

    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? {
        return senderKeys["${sender.name}:${sender.deviceId}:$distributionId"]
    }

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) = storeRecord("kyber_prekey", kyberPreKeyId, record.serialize())
    override fun loadKyberPreKeys(): MutableList<KyberPreKeyRecord> = loadAll("kyber_prekey", ::KyberPreKeyRecord).toMutableList()

    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord {
        return loadRecord("kyber_prekey", kyberPreKeyId, ::KyberPreKeyRecord)
            ?: throw InvalidKeyIdException("No such kyber prekey: $kyberPreKeyId")
    }

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean = exists("kyber_prekey", kyberPreKeyId)

    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        // The kyber prekey with id 0xFFFFFF is kept; any other one is deleted once used.
        if (kyberPreKeyId != 0x00FF_FFFF) delete("kyber_prekey", kyberPreKeyId)
    }

    /**
     * Removes every session and trusted identity while leaving prekeys and the in-memory sender
     * keys in place.
     */
    fun clearPeerState() {
        dbHelper.writableDatabase.delete("session", null, null)
        dbHelper.writableDatabase.delete("trusted_identity", null, null)
    }

    /**
     * Shared by all three prekey tables, which all have the same key_id and record columns.
     */
    private fun storeRecord(table: String, id: Int, bytes: ByteArray) {
        val values = ContentValues().apply {
            put("key_id", id)
            put("record", KeystoreEncryption.encrypt(bytes))
        }
        dbHelper.writableDatabase.upsert(table, values)
    }

    /**
     * The decoder receives the decrypted bytes, e.g. ::PreKeyRecord, and it runs only when a row
     * is found.
     */
    private fun <T> loadRecord(table: String, id: Int, decoder: (ByteArray) -> T): T? {
        return dbHelper.readableDatabase.query(
            table,
            arrayOf("record"),
            "key_id = ?",
            arrayOf(id.toString()),
            null,
            null,
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else decoder(KeystoreEncryption.decrypt(cursor.getBlob(0)))
        }
    }

    /**
     * Decodes every row in the table with no ordering, so the list order is whatever SQLite
     * returns.
     */
    private fun <T> loadAll(table: String, decoder: (ByteArray) -> T): List<T> {
        return dbHelper.readableDatabase.query(table, arrayOf("record"), null, null, null, null, null).use { cursor ->
            val result = mutableListOf<T>()
            while (cursor.moveToNext()) result += decoder(KeystoreEncryption.decrypt(cursor.getBlob(0)))
            result
        }
    }

    private fun exists(table: String, id: Int): Boolean {
        return dbHelper.readableDatabase.query(
            table,
            arrayOf("key_id"),
            "key_id = ?",
            arrayOf(id.toString()),
            null,
            null,
            null
        ).use { it.moveToFirst() }
    }

    /**
     * Deleting an id that has no row removes nothing and raises no error.
     */
    private fun delete(table: String, id: Int) {
        dbHelper.writableDatabase.delete(table, "key_id = ?", arrayOf(id.toString()))
    }
}
