/*
 * Renders row content for a chat screen: nothing while messages are being selected, otherwise one
 * or two overflow buttons, each opening its own dropdown. Whether each menu is shown is kept in
 * MutableState flags supplied by the caller, so opening or dismissing a menu writes those flags
 * and triggers recomposition. The items of the always-present menu close it and then call into the
 * ChatViewModel.
 */
package com.dalvebex.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dalvebex.app.ui.chat.ChatUiState
import com.dalvebex.app.ui.chat.ChatViewModel

class MainActivityLambda29 {
    val uiState: State<ChatUiState>
    val showMenu: MutableState<Boolean>
    val context: Context
    val chat: OpenChat
    val showOtherMenu: MutableState<Boolean>
    val model: ChatViewModel
    val showThirdMenu: MutableState<Boolean>

    constructor(
        uiState: State<ChatUiState>,
        showMenu: MutableState<Boolean>,
        context: Context,
        chat: OpenChat,
        showOtherMenu: MutableState<Boolean>,
        model: ChatViewModel,
        showThirdMenu: MutableState<Boolean>
    ) {
        this.uiState = uiState
        this.showMenu = showMenu
        this.context = context
        this.chat = chat
        this.showOtherMenu = showOtherMenu
        this.model = model
        this.showThirdMenu = showThirdMenu
    }

    @Composable
    operator fun invoke(rowScope: RowScope) {
        val state = uiState.value
        // While selecting is true the row stays empty, so no menu can be opened during a
        // selection.
        if (state.selecting) return
        // This first button appears only for a peer who is a friend and is not deleted, and its
        // single item only closes the menu.
        if (state.peerIsFriend && !state.peerDeleted) {
            Box(Modifier, Alignment.TopStart) {
                IconButton(onClick = { showMenu.value = true }) {
                    Icon(
                        Icons.Default.MoreVert,
                        contentDescription = "更多"
                    )
                }
                DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                    DropdownMenuItem(
                        text = { Text("屏蔽", color = Color(0xFFFF3B30)) },
                        onClick = {
                            showMenu.value = false
                        }
                    )
                }
            }
        }
        // This button appears in every state that is not selecting, so a friend peer gets two
        // overflow buttons, each driven by its own flag.
        Box(Modifier, Alignment.TopStart) {
            IconButton(onClick = { showOtherMenu.value = true }) {
                Icon(
                    Icons.Default.MoreVert,
                    contentDescription = "更多"
                )
            }
            DropdownMenu(
                expanded = showOtherMenu.value,
                onDismissRequest = { showOtherMenu.value = false }) {
                // Closes the menu before asking the model to send a friend request.
                DropdownMenuItem(
                    text = { Text("屏蔽") },
                    onClick = {
                        showOtherMenu.value = false
                        model.sendFriendRequest()
                    }
                )
                // Reads the model's current peerLocationHidden flag at click time and writes its
                // inverse, so false becomes true; showThirdMenu is cleared as well.
                DropdownMenuItem(
                    text = { Text("举报") },
                    onClick = {
                        showOtherMenu.value = false
                        val newVal = !model.uiState.value.peerLocationHidden
                        model.setPeerLocationHidden(newVal)
                        showThirdMenu.value = false
                    }
                )
            }
        }
    }
}
