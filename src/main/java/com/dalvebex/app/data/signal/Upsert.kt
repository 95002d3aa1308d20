/*
 * Insert-or-replace for the app's SQLite tables: a row whose primary key already exists is
 * replaced by the new values.
 */
package com.dalvebex.app.data.signal

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

/** Inserts [values] into [table], replacing the row with the same primary key; returns the row id. */
fun SQLiteDatabase.upsert(table: String, values: ContentValues): Long =
    insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
