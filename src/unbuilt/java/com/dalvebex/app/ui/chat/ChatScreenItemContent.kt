/*
 * Renders one chat message as a lazy list item. It merges the caller's change bits with its own
 * checks on scope and index, then either skips the group or draws a MessageBubble. The bubble's
 * callbacks live in the composer's remembered slots so that recomposition reuses them. Only the
 * toggle-select callback is rebuilt, when selection or the message changes, while the image and
 * location setters are made once and write into viewingImage and openingLocation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.dalvebex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import com.dalvebex.app.data.chat.ChatMessage
import com.dalvebex.app.data.chat.SharedLocation
import okhttp3.internal.http2.Http2Connection.ReaderRunnable

internal class ChatScreenItemContent(
    private val items: List<ChatMessage>,
    private val state: ChatUiState,
    private val selection: ChatSelectionActions,
    private val viewingImage: MutableState<ByteArray?>,
    private val openingLocation: MutableState<SharedLocation?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val gapComposer = composer as GapComposer
        // When the caller left the bits in 6 unset, scope is checked here, adding 4 if it changed
        // and 2 if not; index is then handled the same way with 32 or 16.
        var flags = if ((changed and 6) == 0) {
            (if (gapComposer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            flags = flags or (if (gapComposer.changed(index)) 32 else 16)
        }
        // Worked case: changed 0 with scope and index unchanged gives flags 2 or 16, which is 18;
        // 18 and 0x93 is 18, not 146, so the second argument is true.
        if (gapComposer.shouldExecute(flags and 1, (flags and 0x93) != 146)) {
            val message = this.items[index]
            gapComposer.startReplaceGroup(1752968036)
            val selecting = this.state.selecting
            val selected = this.state.selectedIds.contains(message.id)
            // Plain or is used instead of ||, so both checks always run.
            val invalid = gapComposer.changed(selection) or gapComposer.changedInstance(message)
            // Remembered slots are read in a fixed order (toggle, image, location), and changing
            // that order would give each callback another one's stored value.
            var onToggleSelect = gapComposer.rememberedValue()
            if (invalid || onToggleSelect === Composer.Empty) {
                onToggleSelect = ReaderRunnable(selection, message, 3)
                gapComposer.updateRememberedValue(onToggleSelect)
            }
            var onViewImage = gapComposer.rememberedValue()
            // These setters capture only state objects that are fixed for this content, so they
            // are built only while the slot is still Composer.Empty.
            if (onViewImage === Composer.Empty) {
                onViewImage = ChatScreenImageOrLocationSetter(viewingImage as MutableState<Any?>, 0)
                gapComposer.updateRememberedValue(onViewImage)
            }
            var onOpenLocation = gapComposer.rememberedValue()
            if (onOpenLocation === Composer.Empty) {
                onOpenLocation = ChatScreenImageOrLocationSetter(openingLocation as MutableState<Any?>, 1)
                gapComposer.updateRememberedValue(onOpenLocation)
            }
            MessageBubble(
                message,
                selecting,
                selected,
                onToggleSelect as () -> Unit,
                onViewImage as (ByteArray) -> Unit,
                onOpenLocation as (SharedLocation) -> Unit,
                gapComposer,
                221184,
            )
            // Closes the replace group opened before the bubble was drawn.
            gapComposer.end(false)
        } else {
            gapComposer.skipToGroupEnd()
        }
    }
}
