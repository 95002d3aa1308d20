/*
 * Defines the chat screen's repeated rows and cells as extensions on the Compose lazy list and
 * grid scopes, so a caller can place them inside its own lazy container. Each function emits one
 * item per element, in the order of the given list. Taps go back to the caller's callback, except
 * emoji taps, which write straight into the shared draft state. None of these functions keeps
 * state of its own.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvebex.app.data.network.dto.FriendSummary
import com.dalvebex.app.data.network.dto.NearbyUserResponse
import com.dalvebex.app.ui.nearby.NearbyUserRow
import com.dalvebex.app.ui.theme.Avatar
import com.dalvebex.app.ui.theme.avatarLabel

// Emoji grid cell: tapping it puts the emoji into the draft.
internal fun LazyGridScope.emojiItems(emojis: List<String>, draft: TextFieldState) {
    items(emojis) { emoji ->
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    draft.edit {
                        // Goes in at the cursor, over any selected text, and the cursor ends
                        // after it; an empty draft simply becomes the emoji.
                        val at = selection.min
                        this.replace(at, selection.max, emoji)
                        selection = TextRange(at + emoji.length)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(emoji, fontSize = 26.sp)
        }
    }
}

// Nearby user row followed by an inset divider.
internal fun LazyListScope.nearbyUserItems(
    users: List<NearbyUserResponse>,
    onSelectUser: (NearbyUserResponse) -> Unit,
) {
    items(users) { nearby ->
        Column {
            // The trailing lambda passes this row's own user to the callback, so the caller knows
            // which entry was tapped.
            NearbyUserRow(nearby) {
                onSelectUser(nearby)
            }
            HorizontalDivider(
                Modifier.padding(start = 76.dp),
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

// Friend row with avatar and display label.
internal fun LazyListScope.friendItems(
    friends: List<FriendSummary>,
    onSelectFriend: (FriendSummary) -> Unit,
) {
    items(friends) { friend ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelectFriend(friend) }
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumbnail URL is used when present, otherwise the full avatar URL; when both are
            // null, Avatar receives a null imageUrl.
            Avatar(
                avatarLabel(friend.userId, friend.nickname),
                friend.userId,
                size = 40,
                imageUrl = friend.avatarThumbUrl ?: friend.avatarUrl,
            )
            // Shows the same label computed for the avatar, 12dp to its right.
            Text(
                avatarLabel(friend.userId, friend.nickname),
                modifier = Modifier.padding(start = 12.dp),
            )
        }
    }
}
