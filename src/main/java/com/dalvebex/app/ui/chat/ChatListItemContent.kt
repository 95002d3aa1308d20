/*
 * Renders one lazy-list item whose kind is picked by classId: 0 draws a conversation row followed
 * by a divider, and any other value draws a friend-request row. The untyped constructor parameters
 * change meaning with the branch. For 0, onOpenChat is a (ConversationRow) -> Unit and
 * pendingDelete is a MutableState that receives the row picked for deletion. Otherwise, onOpenChat
 * is a MyProfileUiState that supplies isBusy, and pendingDelete is the respond callback.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalvebex.app.data.network.dto.FriendSummary
import com.dalvebex.app.ui.profile.FriendRequestRow
import com.dalvebex.app.ui.profile.MyProfileUiState

class ChatListItemContent(
    private val items: List<Any?>,
    private val onOpenChat: Any?,
    private val pendingDelete: Any?,
    private val classId: Byte,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (classId.toInt()) {
            0 -> {
                val row = items[index] as ConversationRow
                Column(verticalArrangement = Arrangement.Top) {
                    // Both lambdas are remembered and keyed on the row (and on the click
                    // callback), so recomposition reuses the same instances until those keys
                    // change. Holding a row only stores it in pendingDelete and leaves the caller
                    // to act on it.
                    ConversationRowItem(
                        row = row,
                        onClick = remember(onOpenChat, row) {
                            { (onOpenChat as (ConversationRow) -> Unit)(row) }
                        },
                        onHold = remember(row) {
                            { (pendingDelete as MutableState<ConversationRow?>).value = row }
                        },
                    )
                    HorizontalDivider(modifier = Modifier.padding(start = 76.dp), color = MaterialTheme.colorScheme.outline)
                }
            }
            else -> FriendRequestRow(
                req = items[index] as FriendSummary,
                isBusy = (onOpenChat as MyProfileUiState).isBusy,
                onRespond = pendingDelete as (FriendSummary, Boolean) -> Unit,
            )
        }
    }
}
