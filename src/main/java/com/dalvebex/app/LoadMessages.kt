/*
 * Reads one peer's chat history from the messages table, oldest first, decrypting each row and
 * turning it into a ChatMessage according to its kind (ChatRepository.loadHistory).
 */
package com.dalvebex.app

import com.dalvebex.app.data.chat.ChatMessage
import com.dalvebex.app.data.chat.ChatRepository
import com.dalvebex.app.data.chat.MessageKind
import com.dalvebex.app.data.chat.SharedLocation
import java.time.Instant

/**
 * Rows are ordered by created_at ascending. A kind string that MessageKind.valueOf does not
 * recognise throws and aborts the whole load.
 */
fun ChatRepository.loadMessages(peerId: Long): List<ChatMessage> {
    val db = historyStore.readableDatabase
    val list = mutableListOf<ChatMessage>()
    val c = db.query(
        "messages", null, "peer_user_id = ?", arrayOf(peerId.toString()),
        null, null, "created_at ASC"
    )
    c.use {
        val idIdx = it.getColumnIndexOrThrow("id")
        val outIdx = it.getColumnIndexOrThrow("is_outgoing")
        val kindIdx = it.getColumnIndexOrThrow("kind")
        val tsIdx = it.getColumnIndexOrThrow("created_at")
        while (it.moveToNext()) {
            val kind = MessageKind.valueOf(it.getString(kindIdx))
            // The same decrypted bytes become UTF-8 text for TEXT, raw image bytes for IMAGE, or
            // JSON for LOCATION. Any other kind keeps none of them.
            val bytes = historyStore.decryptContent(it)
            list += ChatMessage(
                id = it.getLong(idIdx),
                peerUserId = peerId,
                isOutgoing = it.getInt(outIdx) == 1,
                kind = kind,
                text = if (kind == MessageKind.TEXT) bytes.toString(Charsets.UTF_8) else null,
                imageBytes = if (kind == MessageKind.IMAGE) bytes else null,
                createdAt = Instant.ofEpochMilli(it.getLong(tsIdx)),
                // A location that fails to decode is dropped rather than failing the whole load.
                location = if (kind == MessageKind.LOCATION) {
                    runCatching {
                        historyStore.json.decodeFromString(SharedLocation.serializer(), bytes.toString(Charsets.UTF_8))
                    }.getOrNull()
                } else null
            )
        }
    }
    return list
}
