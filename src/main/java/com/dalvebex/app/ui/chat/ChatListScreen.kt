/*
 * The Chat tab: one row per conversation (avatar, name, last message, its time), newest first,
 * each followed by an inset divider. A tap opens the conversation; holding a row for 800 ms asks
 * whether to delete it. A deleted account's row shows the deleted-user label without an avatar.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvebex.app.data.chat.MessageKind
import com.dalvebex.app.ui.theme.Avatar
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import net.nearbyapp.R

/**
 * Lists [state]'s conversations; a tap calls [onOpen] and a confirmed delete [onDelete], both
 * with the peer's user id.
 */
@Composable
fun ChatListScreen(state: ChatListUiState, onOpen: (Long) -> Unit, onDelete: (Long) -> Unit) {
    // The row a long press picked; the confirmation dialog shows while it is set.
    val pendingDelete = remember { mutableStateOf<ConversationRow?>(null) }
    val openRow: (ConversationRow) -> Unit = remember(onOpen) { { row -> onOpen(row.peerUserId) } }
    LazyColumn(Modifier.fillMaxSize()) {
        items(state.conversations.size, key = { state.conversations[it].peerUserId }) { index ->
            ChatListItemContent(state.conversations, openRow, pendingDelete, 0)(this, index)
        }
    }
    pendingDelete.value?.let { row ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text(stringResource(R.string.chat_delete_conversation_title)) },
            text = { Text(row.peerName) },
            confirmButton = {
                TextButton(onClick = { pendingDelete.value = null; onDelete(row.peerUserId) }) { Text(stringResource(R.string.chat_delete)) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

private val rowTime = DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.getDefault())

/**
 * One conversation [row]. Releasing within 800 ms calls [onClick]; still holding then gives a
 * haptic tick and calls [onHold], and the release that follows does nothing. A cancelled press
 * calls neither.
 */
@Composable
fun ConversationRowItem(row: ConversationRow, onClick: () -> Unit, onHold: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    val pressed = remember { mutableStateOf(false) }
    val click = rememberUpdatedState(onClick)
    val hold = rememberUpdatedState(onHold)
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (pressed.value) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .semantics { onClick { click.value(); true }; onLongClick { hold.value(); true } }
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown()
                    pressed.value = true
                    // A timeout and a cancel both give null; the flag tells them apart.
                    var cancelled = false
                    val up = withTimeoutOrNull(800L) { waitForUpOrCancellation().also { cancelled = it == null } }
                    when {
                        up != null -> { up.consume(); click.value() }
                        cancelled -> Unit
                        else -> {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            hold.value()
                            waitForUpOrCancellation()?.consume()
                        }
                    }
                    pressed.value = false
                }
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (row.deleted) {
            Avatar(label = "?", seed = row.peerUserId, size = 48)
        } else {
            Avatar(label = row.peerName, seed = row.peerUserId, size = 48, imageUrl = row.avatarUrl)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                row.peerName, maxLines = 1, overflow = TextOverflow.Ellipsis,
                fontStyle = if (row.deleted) FontStyle.Italic else null,
                color = if (row.deleted) MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified,
            )
            val s = row.summary
            val preview = when (s.lastMessageKind) {
                MessageKind.IMAGE -> stringResource(R.string.photo)
                MessageKind.LOCATION -> stringResource(R.string.location_preview)
                else -> s.lastMessageText.orEmpty()
            }
            Text(preview, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(
            rowTime.format(row.summary.lastMessageAt.atZone(ZoneId.systemDefault())),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
