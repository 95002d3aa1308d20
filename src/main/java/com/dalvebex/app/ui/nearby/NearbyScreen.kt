/*
 * Renders the nearby-people list as stateless Compose UI driven entirely by a NearbyUiState and
 * callbacks supplied by the caller. NearbyScreen stacks a search row above a pull-to-refresh area,
 * then picks one view from the state: a centred message for loading, permission, error or empty
 * cases, or a lazy list of NearbyUserRow items. Scrolling near the end of the list calls
 * onLoadMore, and the caller is expected to append users to the state. CenteredMessage is shared
 * by every non-list case, and each row formats the distance and last-seen time of one user.
 */
package com.dalvebex.app.ui.nearby

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvebex.app.data.network.dto.NearbyUserResponse
import com.dalvebex.app.ui.theme.Avatar
import com.dalvebex.app.ui.theme.LocalExtraColors
import com.dalvebex.app.ui.theme.avatarLabel
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import net.nearbyapp.R

/**
 * Shows one centred line of text with an optional slot below it, which the error case uses for a
 * retry button. The column scrolls vertically, so the pull-to-refresh gesture can still be
 * detected and long messages stay reachable.
 */
@Composable
fun CenteredMessage(
    message: String,
    isError: Boolean = false,
    content: @Composable () -> Unit = {},
) {
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
    ) {
        Text(
            text = message,
            color = if (isError) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            textAlign = TextAlign.Center,
        )
        content()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NearbyScreen(
    state: NearbyUiState,
    onUserClick: (NearbyUserResponse) -> Unit,
    onSearch: (String) -> Unit,
    onSearchIconClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxSize(),
    ) {
        UserIdSearchBar(
            onSearch = onSearch,
            onSearchIconClick = onSearchIconClick,
        )

        // The refresh spinner shows only when a load runs while users are already listed; the
        // first load with no users shows a centred message instead.
        PullToRefreshBox(
            isRefreshing = state.isLoading && state.users.isNotEmpty(),
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            // The list state is remembered here, outside the when branches, so the scroll position
            // survives the list being swapped out for a message and back.
            val listState = rememberLazyListState()

            // 判斷是否已經滑到底部，並觸發 onLoadMore
            val shouldLoadMore by remember {
                // Recomputes only when layout info changes. With 40 users plus the trailing loader
                // item, totalItemsCount is 41, so the flag turns true once the last visible index
                // reaches 31. With nothing laid out, the null index falls back to 0 and 0 >= -10
                // holds, so the flag is also true then.
                derivedStateOf {
                    val layoutInfo = listState.layoutInfo
                    val lastVisibleItem = layoutInfo.visibleItemsInfo.lastOrNull()
                    (lastVisibleItem?.index ?: 0) >= layoutInfo.totalItemsCount - 10  // 當滑動距離底部 10 個元素之內時觸發加載
                }
            }
            // Tracked so that the effect below restarts when a page is appended, even if
            // shouldLoadMore stays true throughout.
            val totalItemCount by remember {
                derivedStateOf { listState.layoutInfo.totalItemsCount }
            }

            // 當需要加載更多內容時
            LaunchedEffect(shouldLoadMore, totalItemCount) {
                if (shouldLoadMore) {
                    onLoadMore()  // 觸發加載更多的邏輯
                }
            }
            when {
                state.isLoading && state.users.isEmpty() -> CenteredMessage("正在尋找附近的人…")
                state.needsLocationPermission -> CenteredMessage(state.error ?: "需要定位權限才能找到附近的人。")
                state.error != null && state.users.isEmpty() -> CenteredMessage(
                    state.error,
                    isError = true,
                    content = {
                        Spacer(modifier = Modifier.height(16.dp))
                        OutlinedButton(onClick = onRetry) {
                            Text("重試")
                        }
                    },
                )

                state.users.isEmpty() -> CenteredMessage("目前找不到附近的人，請稍後再試。")
                else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    // userId is the item key, so it must be unique within state.users, because
                    // Compose rejects duplicate keys in a lazy list.
                    items(state.users, key = { it.userId }) { user ->
                        NearbyUserRow(response = user, onClick = { onUserClick(user) })
                        HorizontalDivider()
                    }
                    // A trailing item is always present, so totalItemsCount counts users plus one;
                    // it holds a small spinner only while another page is loading.
                    item {
                        if (state.loadingMore) {
                            Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable row showing the avatar with an online badge, then the label, the distance and
 * the presence text. The same label is used as the avatar text and as the title.
 */
@Composable
fun NearbyUserRow(response: NearbyUserResponse, onClick: () -> Unit) {
    val label = response.nickname.avatarLabel(response.userId)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Avatar(
                label = label,
                seed = response.userId,
                thumbUrl = response.avatarThumbUrl ?: response.avatarUrl,
                sizeDp = 52.dp,
            )
            if (response.isOnline) {
                // The badge is drawn as a 14dp surface-coloured circle, then 2dp of padding, then
                // the online colour. This leaves a 2dp ring that separates the badge from the
                // avatar image.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(14.dp)
                        .background(
                            color = MaterialTheme.colorScheme.surface,
                            shape = CircleShape,
                        )
                        .padding(2.dp)
                        .background(
                            color = LocalExtraColors.current.onlineDot,
                            shape = CircleShape,
                        ),
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        ) {
            Text(
                text = label,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "%.1f km".format(response.distanceKm),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = if (response.isOnline) {
                    stringResource(R.string.online)
                } else {
                    // lastSeenAt is compared with the current time at minute resolution. A value
                    // three hours old reads as "3 hours ago", an unreadable one shows nothing, and
                    // the text is recomputed only when the row recomposes.
                    lastSeenMillis(response.lastSeenAt)?.let {
                        DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
                    }.orEmpty()
                },
                color = if (response.isOnline) {
                    LocalExtraColors.current.onlineDot
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Epoch milliseconds of an ISO-8601 [lastSeenAt]; one without an offset is taken as UTC, and an
 * unreadable one gives null.
 */
private fun lastSeenMillis(lastSeenAt: String): Long? =
    runCatching { OffsetDateTime.parse(lastSeenAt).toInstant() }
        .recoverCatching { LocalDateTime.parse(lastSeenAt).toInstant(ZoneOffset.UTC) }
        .getOrNull()?.toEpochMilli()

/**
 * Holds the query text locally and reports it through onSearch when the keyboard's search action
 * is used. The icon button reports a tap through onSearchIconClick without passing the query.
 */
@Composable
fun UserIdSearchBar(
    onSearch: (String) -> Unit,
    onSearchIconClick: () -> Unit,
) {
    // The text is kept across recompositions but cleared when the bar leaves composition.
    var query by remember { mutableStateOf("") }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
    ) {
        TextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("自定義區") },
            placeholder = { Text("自定義板塊") },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(
                onSearch = { onSearch(query) },
            ),
            modifier = Modifier.weight(1f),
            enabled = false
        )

        IconButton(onClick = onSearchIconClick) {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
            )
        }
    }
}
