/*
 * The local chat history in chat_history.db. `messages` holds one row per message (peer, direction,
 * kind, time) whose content (UTF-8 text, JPEG bytes or location JSON) is sealed with
 * KeystoreEncryption, so no message content is stored in plain text. `conversations` holds one row
 * per peer with the time the conversation was last read. Rows are read back by
 * ChatRepository.loadHistory (LoadMessages.kt) and `conversations`.
 */
package com.dalvebex.app.data.chat

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.dalvebex.app.data.signal.KeystoreEncryption
import com.dalvebex.app.data.signal.upsert
import java.time.Instant
import kotlinx.serialization.json.Json

/** SQLite store of the chat history, its content encrypted per row. */
class ChatHistoryStore(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /** Encodes the SharedLocation of LOCATION rows. */
    val json = Json { ignoreUnknownKeys = true }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, peer_user_id INTEGER NOT NULL, is_outgoing INTEGER NOT NULL, kind TEXT NOT NULL, created_at INTEGER NOT NULL, content BLOB NOT NULL)")
        db.execSQL("CREATE INDEX messages_by_peer ON messages (peer_user_id, created_at)")
        db.execSQL("CREATE TABLE conversations (peer_user_id INTEGER PRIMARY KEY, last_read_at INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Opens the database (creating its tables on first use), so later reads find it ready. */
    fun prepare() {
        writableDatabase
    }

    /**
     * Stores one message with [peerUserId] whose content is [image] (the raw bytes of any kind)
     * and returns it with its row id and time; imageBytes is set only for IMAGE.
     */
    fun insert(peerUserId: Long, isOutgoing: Boolean, kind: MessageKind, image: ByteArray): ChatMessage {
        val createdAt = System.currentTimeMillis()
        val db = writableDatabase
        val id = db.insertOrThrow(
            "messages",
            null,
            ContentValues().apply {
                put("peer_user_id", peerUserId)
                put("is_outgoing", if (isOutgoing) 1 else 0)
                put("kind", kind.name)
                put("created_at", createdAt)
                put("content", KeystoreEncryption.encrypt(image))
            },
        )
        val conversation = ContentValues().apply { put("peer_user_id", peerUserId) }
        db.insertWithOnConflict("conversations", null, conversation, SQLiteDatabase.CONFLICT_IGNORE)
        return ChatMessage(
            id, peerUserId, isOutgoing, kind, null,
            if (kind == MessageKind.IMAGE) image else null, Instant.ofEpochMilli(createdAt),
        )
    }

    /** Stores a TEXT message. */
    fun insertText(text: String, isOutgoing: Boolean, peerUserId: Long): ChatMessage =
        insert(peerUserId, isOutgoing, MessageKind.TEXT, text.toByteArray(Charsets.UTF_8)).copy(text = text)

    /** Stores a LOCATION message. */
    fun insertLocation(peerUserId: Long, isOutgoing: Boolean, location: SharedLocation): ChatMessage {
        val bytes = json.encodeToString(SharedLocation.serializer(), location).toByteArray(Charsets.UTF_8)
        return insert(peerUserId, isOutgoing, MessageKind.LOCATION, bytes).copy(location = location)
    }

    /** The decrypted content of the `messages` row [cursor] is on. */
    fun decryptContent(cursor: Cursor): ByteArray =
        KeystoreEncryption.decrypt(cursor.getBlob(cursor.getColumnIndexOrThrow("content")))

    /** One summary per peer with stored messages, from its latest message; newest first. */
    fun conversations(): List<ConversationSummary> {
        val list = mutableListOf<ConversationSummary>()
        readableDatabase.rawQuery(
            "SELECT * FROM messages m WHERE m.id = (SELECT id FROM messages WHERE peer_user_id = m.peer_user_id ORDER BY created_at DESC, id DESC LIMIT 1) ORDER BY m.created_at DESC, m.id DESC",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                val kind = MessageKind.valueOf(c.getString(c.getColumnIndexOrThrow("kind")))
                list += ConversationSummary(
                    peerUserId = c.getLong(c.getColumnIndexOrThrow("peer_user_id")),
                    lastMessageKind = kind,
                    lastMessageText = if (kind == MessageKind.TEXT) decryptContent(c).toString(Charsets.UTF_8) else null,
                    lastMessageIsOutgoing = c.getInt(c.getColumnIndexOrThrow("is_outgoing")) == 1,
                    lastMessageAt = Instant.ofEpochMilli(c.getLong(c.getColumnIndexOrThrow("created_at"))),
                )
            }
        }
        return list
    }

    /** Records now as the time the conversation with [peerUserId] was last read. */
    fun markRead(peerUserId: Long) {
        writableDatabase.upsert(
            "conversations",
            ContentValues().apply {
                put("peer_user_id", peerUserId)
                put("last_read_at", System.currentTimeMillis())
            },
        )
    }

    companion object {
        private const val DB_NAME = "chat_history.db"
        private const val DB_VERSION = 1
    }
}
