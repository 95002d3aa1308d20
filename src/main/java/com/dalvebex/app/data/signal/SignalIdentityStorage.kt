/*
 * Keeps this install's Signal identity (identity key pair and registration id) in the single row
 * of the `identity` table of signal_keys.db, the key pair sealed with KeystoreEncryption. The first
 * call generates and stores the identity; later calls read it back.
 */
package com.dalvebex.app.data.signal

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.util.KeyHelper

/** Loads or creates the local Signal identity. */
object SignalIdentityStorage {

    /** Returns the stored identity, generating and storing a new one when none exists yet. */
    @Synchronized
    fun loadOrCreate(context: Context): LocalIdentity {
        // The helper is closed again here; the protocol store keeps its own.
        SignalKeyDatabaseHelper(context).use { helper -> return loadOrCreate(helper.writableDatabase) }
    }

    private fun loadOrCreate(db: SQLiteDatabase): LocalIdentity {
        db.query("identity", arrayOf("identity_key_pair", "registration_id"), "id = 1", null, null, null, null)
            .use { cursor ->
                if (cursor.moveToFirst()) {
                    return LocalIdentity(
                        IdentityKeyPair(KeystoreEncryption.decrypt(cursor.getBlob(0))),
                        cursor.getInt(1),
                    )
                }
            }
        val identity = LocalIdentity(IdentityKeyPair.generate(), KeyHelper.generateRegistrationId(false))
        db.upsert(
            "identity",
            ContentValues().apply {
                put("id", 1)
                put("identity_key_pair", KeystoreEncryption.encrypt(identity.keyPair.serialize()))
                put("registration_id", identity.registrationId)
            },
        )
        return identity
    }
}
