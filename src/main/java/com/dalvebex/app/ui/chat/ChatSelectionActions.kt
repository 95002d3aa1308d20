/*
 * Groups the callbacks for toggling a message (by id), deleting and cancelling a message selection.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.runtime.Immutable

@Immutable
data class ChatSelectionActions(val onToggle: (Long) -> Unit, val onDeleteSelected: () -> Unit, val onStopSelecting: () -> Unit)
