/*
 * Groups the callbacks for toggling, deleting and cancelling a message selection.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.runtime.Immutable

@Immutable
data class ChatSelectionActions(val onToggle: (ChatMessageUi) -> Unit, val onDelete: () -> Unit, val onCancel: () -> Unit)
