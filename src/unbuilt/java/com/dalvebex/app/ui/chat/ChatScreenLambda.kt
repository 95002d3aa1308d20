/*
 * Renders a one-to-one chat screen from a ChatUiState. A top bar shows the peer name and a
 * connection ring, a reversed message list sits below it, and the bottom shows either the input
 * bar or, while messages are selected, a selection bar. Input leaves through onAction and the
 * ChatSelectionActions callbacks, and the screen holds no state of its own beyond the list's
 * scroll position.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ChatScreen(
    state: ChatUiState,
    onAction: (ChatAction) -> Unit,
    onOpenImage: (ByteArray) -> Unit,
    onBack: () -> Unit,
    actions: ChatSelectionActions,
) {
    Column(Modifier.fillMaxSize()) {
        FlatTopBar(
            title = state.peer.name,
            onBack = onBack,
            trailing = { ConnectionStatusRing(connected = state.peerConnected) },
        )

        // A case-insensitive match on the peer's country region picks the quick-phrase set and is
        // also passed to InputBar. Any other value falls back to the generic set.
        val israel = state.peer.countryRegion.equals("Israel", ignoreCase = true)
        val presets = if (israel) ChatQuickPhrases.israeli else ChatQuickPhrases.generic
        val listState = rememberLazyListState()
        Box(Modifier.weight(1f)) {
            LazyColumn(
                state = listState,
                reverseLayout = true,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // With reverseLayout the first item is drawn at the bottom, so reversing puts the
                // last element of state.messages at the bottom edge. Items are keyed by message
                // id, so ids must be unique or LazyColumn throws.
                items(state.messages.asReversed(), key = { it.id }) { msg ->
                    val mine = msg.direction == Direction.OUTGOING
                    val color =
                        if (mine) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant
                    // The shape is worked out from the id against the full, unreversed messages
                    // list.
                    val shape = bubbleShape(mine, msg.id, state.messages)
                    val timeText = timeFmt.format(java.util.Date(msg.timestamp))

                    Bubble(msg, color, shape, timeText, onOpenImage) { id ->
                        actions.onStartSelection(id)
                    }
                }
            }
            // The hint is layered over the empty list inside the same Box.
            if (state.messages.isEmpty()) EncryptedHint()
            // The button shares listState with the list, so it reads and moves the same scroll
            // position.
            ScrollToBottomFab(listState)
        }
        // Any non-empty selection replaces the input bar with the selection bar.
        if (state.selection.isEmpty()) InputBar(state.draft, israel, presets, onAction)
        else {
            // Copy is enabled only if at least one selected message is text, so selecting only two
            // images gives false.
            val canCopy = state.messages.any { it.id in state.selection && it.kind == MessageKind.TEXT }
            SelectionBar(state.selection.size, canCopy, actions.onCopy, actions.onShare, actions.onDelete, actions.onClear)
        }
        // The sheet is always composed and its visibility follows emojiPickerOpen. Picks and
        // dismissals are turned into ChatAction events.
        EmojiPickerSheet(state.emojiPickerOpen, { onAction(ChatAction.OnEmojiSelected(it)) }) {
            onAction(ChatAction.OnEmojiPickerDismissed)
        }
    }
}
