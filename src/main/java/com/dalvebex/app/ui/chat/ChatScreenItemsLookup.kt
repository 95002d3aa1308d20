/*
 * Reads items[index] and always returns null whatever classId is, so its only effect is an
 * IndexOutOfBoundsException for an index outside the list.
 */
package com.dalvebex.app.ui.chat

import com.dalvebex.app.data.chat.ChatMessage

internal class ChatScreenItemsLookup(
    private val items: List<ChatMessage>,
    private val classId: Byte,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = when (this.classId.toInt()) {
        0 -> { items[index]; null }
        1 -> { items[index]; null }
        2 -> { items[index]; null }
        3 -> { items[index]; null }
        4 -> { items[index]; null }
        else -> { items[index]; null }
    }
}
