/*
 * The body of an open conversation: the messages newest at the bottom (MessageBubble each), the
 * send error if any, and at the bottom either the input bar (attach, emoji, text, send) or, in selection
 * mode, the selection bar whose delete asks for confirmation. Attaching opens ImagePickerSheet;
 * sending a location asks first. A tapped photo opens ImageViewer and a tapped location
 * MapChooserDialog. The list follows new messages when they are outgoing or the newest is in view.
 * Opening it asks for the notification permission where that is not granted (NotificationPermissionWork).
 */
package com.dalvebex.app.ui.chat

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.clearText
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.Keyboard
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvebex.app.MainActivityLambda19
import com.dalvebex.app.data.chat.NotificationPermissionWork
import com.dalvebex.app.data.chat.SharedLocation
import net.nearbyapp.R

/**
 * Draws [state]'s conversation. [onSend] gets the typed text (the draft is then cleared),
 * [onSendImage] a picked or taken photo, [onSendLocation] a confirmed location share; [selection]
 * toggles, deletes and leaves the selection.
 */
@Composable
fun ChatScreen(
    state: ChatUiState,
    onSend: (String) -> Unit,
    onSendImage: (Uri) -> Unit,
    onSendLocation: () -> Unit,
    selection: ChatSelectionActions,
) {
    val viewingImage = remember { mutableStateOf<Any?>(null) }
    val openingLocation = remember { mutableStateOf<Any?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    var confirmLocation by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    LaunchedEffect(Unit, NotificationPermissionWork(LocalContext.current, askNotifications))
    // Newest first: with reverseLayout the first item sits at the bottom edge.
    val items = state.messages.asReversed()
    val newest = state.messages.lastOrNull()
    LaunchedEffect(newest?.id) {
        newest?.takeIf { it.isOutgoing || listState.firstVisibleItemIndex <= 1 }?.let { listState.animateScrollToItem(0) }
    }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            reverseLayout = true,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            items(items.size, key = { items[it].id }, contentType = ChatScreenItemsLookup(items, 0)) { index ->
                val message = items[index]
                val onToggle = remember(selection, message) { { selection.onToggle(message.id) } }
                val onViewImage = remember { ChatScreenImageOrLocationSetter(viewingImage, 0) }
                val onOpenLocation = remember { ChatScreenImageOrLocationSetter(openingLocation, 1) }
                MessageBubble(message, state.selecting, message.id in state.selectedIds, onToggle, onViewImage, onOpenLocation)
            }
        }
        state.errorMessage?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error)
        }
        if (state.selecting) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = selection.onStopSelecting) { Text(stringResource(R.string.cancel)) }
                Spacer(Modifier.weight(1f))
                Button(onClick = { confirmDelete = true }, enabled = state.selectedIds.isNotEmpty()) {
                    Text(stringResource(R.string.chat_delete) + if (state.selectedIds.isEmpty()) "" else " (${state.selectedIds.size})")
                }
            }
        } else {
            InputBar(onSend, onAttach = { showPicker = true }, onSendImage)
        }
    }
    if (showPicker) {
        ImagePickerSheet(
            onDismiss = { showPicker = false },
            onImagePicked = { showPicker = false; onSendImage(it) },
            onSendLocation = { showPicker = false; confirmLocation = true },
        )
    }
    if (confirmLocation) {
        ConfirmDialog(R.string.send_location_title, R.string.send_location_message, R.string.send_location, { confirmLocation = false }, onSendLocation)
    }
    if (confirmDelete) {
        ConfirmDialog(R.string.chat_delete_message, null, R.string.chat_delete, { confirmDelete = false }, selection.onDeleteSelected)
    }
    (viewingImage.value as? ByteArray)?.let { ImageViewer(it) { viewingImage.value = null } }
    (openingLocation.value as? SharedLocation)?.let { MapChooserDialog(it) { openingLocation.value = null } }
}

/**
 * The text field with the attach and emoji buttons before it and the send button after it; the
 * emoji button shows or hides the emoji grid, which focus on the field closes. An image inserted
 * into the field asks first, then goes to [onSendImage] as a picked photo does.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun InputBar(onSend: (String) -> Unit, onAttach: () -> Unit, onSendImage: (Uri) -> Unit) {
    val draft = rememberTextFieldState()
    val emojiOpen = remember { mutableStateOf<Any?>(false) }
    val pastedImage = remember { mutableStateOf<Any?>(null) }
    val context = LocalContext.current
    val receiver = remember { PastedImageReceiver(context, pastedImage) }
    val closeOnFocus = remember { MainActivityLambda19(emojiOpen, 7) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onAttach) { Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.attach_image)) }
        IconButton(onClick = { emojiOpen.value = emojiOpen.value != true }) {
            Icon(
                if (emojiOpen.value == true) Icons.Rounded.Keyboard else Icons.Rounded.EmojiEmotions,
                contentDescription = stringResource(R.string.emoji),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        OutlinedTextField(
            draft, Modifier.weight(1f).onFocusChanged { closeOnFocus(it) }.contentReceiver(receiver),
            placeholder = { Text(stringResource(R.string.message_hint)) },
            lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 4),
        )
        IconButton(onClick = { onSend(draft.text.toString()); draft.clearText() }) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send))
        }
    }
    if (emojiOpen.value == true) {
        LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.fillMaxWidth().height(220.dp)) {
            emojiItems(listOf("😀", "😂", "😍", "😊", "😉", "😎", "🤔", "😢", "😡", "👍", "👎", "👏", "🙏", "❤️", "🔥", "🎉"), draft)
        }
    }
    (pastedImage.value as? Uri)?.let { uri ->
        ConfirmDialog(R.string.paste_image_title, null, R.string.send, { pastedImage.value = null }) { onSendImage(uri) }
    }
}

/** A yes/no dialog: [title], optional [text], [confirm] runs [onConfirm]; both buttons close it. */
@Composable
private fun ConfirmDialog(title: Int, text: Int?, confirm: Int, onClose: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(title)) },
        text = text?.let { { Text(stringResource(it)) } },
        confirmButton = { TextButton(onClick = { onClose(); onConfirm() }) { Text(stringResource(confirm)) } },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.cancel)) } },
    )
}
