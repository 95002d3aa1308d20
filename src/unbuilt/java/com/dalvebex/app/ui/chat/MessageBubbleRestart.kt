/*
 * Re-runs MessageBubble with the message, selection flags and three callbacks captured at
 * construction, as a (Composer, Int) block the composer can call to redraw one bubble.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalvebex.app.ui.chat

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.dalvebex.app.data.chat.ChatMessage
import com.dalvebex.app.data.chat.SharedLocation

internal class MessageBubbleRestart(
    private val message: ChatMessage,
    private val selecting: Boolean,
    private val selected: Boolean,
    private val onToggleSelect: () -> Unit,
    private val onViewImage: (ByteArray) -> Unit,
    private val onOpenLocation: (SharedLocation) -> Unit,
    changedFlags: Int,
) : (Composer, Int) -> Unit {
    /**
     * The flags passed on come from updateChangedFlags applied to a fixed value, so they are the
     * same on every call.
     */
    override fun invoke(composer: Composer, changed: Int): Unit =
        MessageBubble(message, selecting, selected, onToggleSelect, onViewImage, onOpenLocation, composer, updateChangedFlags(221185))
}
