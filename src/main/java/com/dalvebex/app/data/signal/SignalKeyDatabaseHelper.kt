/*
 * Creates the SQLite schema behind PersistentSignalProtocolStore, version 1, in the file
 * signal_keys.db. The tables are made only in onCreate, and onUpgrade leaves the database as it
 * is.
 */
package com.dalvebex.app.data.signal

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SignalKeyDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // The CHECK (id = 1) limits this table to at most one row.
        db.execSQL("CREATE TABLE identity (id INTEGER PRIMARY KEY CHECK (id = 1), identity_key_pair BLOB NOT NULL, registration_id INTEGER NOT NULL)")
        // The composite primary key allows one stored identity key per address name and device id
        // pair.
        db.execSQL("CREATE TABLE trusted_identity (address_name TEXT NOT NULL, device_id INTEGER NOT NULL, identity_key BLOB NOT NULL, PRIMARY KEY (address_name, device_id))")
        db.execSQL("CREATE TABLE signed_prekey (key_id INTEGER PRIMARY KEY, record BLOB NOT NULL)")
        db.execSQL("CREATE TABLE one_time_prekey (key_id INTEGER PRIMARY KEY, record BLOB NOT NULL)")
        db.execSQL("CREATE TABLE kyber_prekey (key_id INTEGER PRIMARY KEY, record BLOB NOT NULL)")
        // As with trusted_identity, each address name and device id pair holds one session row.
        db.execSQL("CREATE TABLE session (address_name TEXT NOT NULL, device_id INTEGER NOT NULL, record BLOB NOT NULL, PRIMARY KEY (address_name, device_id))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private const val DB_VERSION = 1
        private const val DB_NAME = "signal_keys.db"
    }
}
