/*
 * Composes exactly one screen per call, checking its inputs in a fixed order: a peer profile when
 * profileUserId is set, otherwise an open conversation when openChat is set, otherwise the tab
 * held in tabState. Screens switch by writing the shared MutableState holders rather than by
 * calling this class. openProfileIdState takes a user id for the profile view, and openChatState
 * takes an OpenChat for the conversation view. Each branch takes its view model from the current
 * LocalViewModelStoreOwner with an explicit factory and key, collects its uiState flow as Compose
 * state, and starts the model's loading or observing work in a LaunchedEffect.
 */
package com.dalvebex.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalvebex.app.ui.chat.ChatListScreen
import com.dalvebex.app.ui.chat.ChatListViewModel
import com.dalvebex.app.ui.chat.ChatScreen
import com.dalvebex.app.ui.chat.ChatSelectionActions
import com.dalvebex.app.ui.chat.ChatViewModel
import com.dalvebex.app.ui.chat.sendImage
import com.dalvebex.app.ui.chat.sendLocation
import com.dalvebex.app.ui.nearby.NearbyScreen
import com.dalvebex.app.ui.nearby.NearbyUiState
import com.dalvebex.app.ui.nearby.NearbyViewModel
import com.dalvebex.app.ui.profile.MyProfileActions
import com.dalvebex.app.ui.profile.MyProfileScreen
import com.dalvebex.app.ui.profile.MyProfileViewModel
import com.dalvebex.app.ui.profile.PeerProfileActions
import com.dalvebex.app.ui.profile.PeerProfileScreen
import com.dalvebex.app.ui.profile.PeerProfileViewModel
import com.dalvebex.app.ui.video.MyVideos
import com.dalvebex.app.ui.video.PeerVideos
import com.dalvebex.app.ui.video.VideosViewModel
import net.nearbyapp.R

// Picks the screen to show: a peer's profile, an open chat, or the content
// of the selected tab.
class NearbyAppContent(
    private val profileUserId: Long?,
    private val openChat: OpenChat?,
    private val nearbyState: androidx.compose.runtime.State<NearbyUiState>,
    private val onNearbySearch: (String) -> Unit,
    private val onNearbyScan: () -> Unit,
    private val nearbyViewModel: NearbyViewModel,
    private val onNearbyRefresh: () -> Unit,
    private val application: NearbyApplication,
    private val openProfileIdState: MutableState<Long?>,
    private val openChatState: MutableState<OpenChat?>,
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val appContext: Context,
    private val tabState: MutableState<NearbyTab>
) : @Composable () -> Unit {
    /**
     * Because the class implements a composable function type, this override is the composable
     * body. Each early return stops later branches from being composed in the same pass.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        // A profile takes priority over an open chat. Leaving the profile clears only
        // openProfileIdState and leaves openChatState as it was.
        if (profileUserId != null) {
            Column(Modifier.fillMaxSize()) {
                // All window insets are set to zero, so the bar adds no status-bar padding of its
                // own.
                TopAppBar(
                    title = { Text("Profile", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = { IconButton(onClick = { openProfileIdState.value = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) } },
                    windowInsets = WindowInsets(0, 0, 0, 0),
                )
                // error() throws IllegalStateException when no store owner is in the composition,
                // instead of creating a view model with no owner.
                val peerProfileOwner = LocalViewModelStoreOwner.current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                // Owners that do not supply default creation extras fall back to
                // CreationExtras.Empty.
                val defaultExtras = (peerProfileOwner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
                // The key holds the peer id, so each peer gets its own instance in the owner's
                // store. For example, peer 42 maps to "profile-42", and opening 42 again reuses
                // that instance for as long as the owner lives.
                val pVM: PeerProfileViewModel = viewModel(modelClass = PeerProfileViewModel::class, viewModelStoreOwner = peerProfileOwner, key = "profile-$profileUserId", factory = PeerProfileViewModel.Factory(profileUserId, application, nearbyViewModel::ensureBootstrapped), extras = defaultExtras)
                val pState by pVM.uiState.collectAsState()
                // onMessage reads the nickname from the latest collected state. It then clears
                // openProfileIdState so that the chat branch, not this one, wins on the next
                // composition.
                val cb = PeerProfileActions(
                    onMessage = {
                        openChatState.value = OpenChat(peerUserId = profileUserId, nickname = pState.nickname ?: profileUserId.toString())
                        openProfileIdState.value = null
                    },
                    onAddFriend = { pVM.addFriend() },
                    onAcceptFriend = { pVM.acceptFriend() },
                    onRejectFriend = { pVM.rejectFriend() },
                    onUnfriend = { pVM.unfriend() },
                    onBlock = { pVM.block() },
                    onUnblock = { pVM.unblock() },
                )
                // The trailing lambda fills the screen's video slot with this peer's videos.
                PeerProfileScreen(state = pState, callbacks = cb) { PeerVideos(profileUserId, application) }
            }
            // This return keeps the chat and tab content from being drawn under the profile.
            return
        }
        if (openChat != null) {
            val peerUserId = openChat.peerUserId
            Column(Modifier.fillMaxSize()) {
                // 1) 在这里拿到 owner 和 defaultExtras（而不是在 remember 里）
                val owner = LocalViewModelStoreOwner.current
                    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val defaultExtras = (owner as? HasDefaultViewModelProviderFactory)
                    ?.defaultViewModelCreationExtras ?: CreationExtras.Empty
                // 2) 取出 viewModel 实例
                val vm: ChatViewModel = viewModel(modelClass = ChatViewModel::class, viewModelStoreOwner = owner, key = "chat-$peerUserId", factory = ChatViewModel.Factory(peerUserId, application), extras= defaultExtras)
                // The delegated property re-reads the StateFlow value on every recomposition, so
                // the callbacks below always see current state.
                val chatState = vm.uiState.collectAsState()
                val state by chatState
                // Keyed on both vm and lifecycleOwner, so observe restarts if either changes. It
                // is cancelled when the chat leaves composition.
                LaunchedEffect(vm, lifecycleOwner) { vm.observe(lifecycleOwner) }
                val showDialog = remember { mutableStateOf(false) }
                val showClear = remember { mutableStateOf(false) }
                // These flags live only as long as this composition, so closing and reopening a
                // chat starts with the menu and dialog hidden.
                var showMenu by remember { mutableStateOf(false) }
                var showConfirm by remember { mutableStateOf(false) }
                // Confirming deletes the current selection first and then hides the dialog.
                // Dismissing or cancelling changes nothing.
                if (showConfirm) { AlertDialog(onDismissRequest = { showConfirm = false }, title = { Text(stringResource(R.string.chat_delete_message)) }, confirmButton = { TextButton(onClick = { vm.deleteSelected(); showConfirm = false }) { Text(stringResource(R.string.chat_delete)) } }, dismissButton = { TextButton(onClick = { showConfirm = false }) { Text(stringResource(R.string.cancel)) } }) }
                // Voice or video: the choice starts the call screen for this peer.
                if (showDialog.value) { AlertDialog(onDismissRequest = { showDialog.value = false }, confirmButton = { TextButton(onClick = MainActivityCallChatAction(appContext, openChat, true, showDialog, chatState)) { Text(stringResource(R.string.call_video)) } }, dismissButton = { TextButton(onClick = MainActivityCallChatAction(appContext, openChat, false, showDialog, chatState)) { Text(stringResource(R.string.call_voice)) } }) }
                // Clearing deletes this peer's stored messages; cancelling only closes the dialog.
                if (showClear.value) { AlertDialog(onDismissRequest = MainActivityClearHistoryAction(vm, showClear, 1), title = { Text(stringResource(R.string.chat_clear_title)) }, text = { Text(stringResource(R.string.chat_clear_message)) }, confirmButton = { TextButton(onClick = MainActivityClearHistoryAction(vm, showClear, 0)) { Text(stringResource(R.string.chat_delete)) } }, dismissButton = { TextButton(onClick = MainActivityClearHistoryAction(vm, showClear, 1)) { Text(stringResource(R.string.cancel)) } }) }
                // The name from the view model wins over the one passed in openChat, and the title
                // shows an empty string if both are null. Tapping the title writes the peer id to
                // openProfileIdState, which opens that peer's profile.
                TopAppBar(
                    title = {
                        Text(
                            (state.peerName ?: openChat.nickname).orEmpty(),
                            Modifier.clickable { openProfileIdState.value = peerUserId }
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = {
                            if (state.selecting) {
                                // While selecting, back only leaves selection mode and keeps the
                                // chat open.
                                vm.stopSelecting()
                            } else {
                                // Clearing openChatState closes the conversation.
                                openChatState.value = null
                            }
                        }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                    },
                    actions = {
                        if (state.selecting) {
                            // The toolbar delete always asks for confirmation first. The
                            // onDeleteSelected callback handed to ChatScreen calls
                            // vm.deleteSelected without a dialog.
                            IconButton(onClick = { showConfirm = true }) { Icon(Icons.Filled.Delete, contentDescription = null) }
                        } else {
                            // The overflow menu exists only outside selection mode. Its single
                            // item enters selection mode.
                            IconButton(onClick = { showDialog.value = true }) { Icon(Icons.Filled.Call, contentDescription = stringResource(R.string.call_voice)) }
                            IconButton(onClick = { showMenu = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
                            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                                DropdownMenuItem(text = { Text("Select") }, onClick = { showMenu = false; vm.startSelecting() })
                                DropdownMenuItem(text = { Text(stringResource(R.string.chat_clear_title)) }, onClick = { showMenu = false; showClear.value = true })
                            }
                        }
                    },
                    windowInsets = WindowInsets(0, 0, 0, 0),
                )
                // The send and selection callbacks are forwarded unchanged to the view model.
                ChatScreen(state=state, onSend = { vm.sendText(it) }, onSendImage = { vm.sendImage(it) }, onSendLocation = { vm.sendLocation() },
                    selection = ChatSelectionActions(
                        onToggle = { vm.toggleSelected(it) },
                        onDeleteSelected = { vm.deleteSelected() },
                        onStopSelecting = { vm.stopSelecting() }
                    )
                )
            }
            return
        }
        // Reached only when neither a profile nor a chat is pending.
        when (tabState.value) {
            // A tapped row opens the chat under the user's nickname, or the id when it is blank.
            // The search field opens a profile, its icon the QR scanner; pull-to-refresh forces a
            // fetch, scrolling near the end loads more, and retry refreshes.
            NearbyTab.Nearby -> NearbyScreen(
                nearbyState.value,
                { user -> MainActivityLambda30(nearbyState, openChatState)(user.userId) },
                onNearbySearch,
                onNearbyScan,
                onNearbyRefresh,
                nearbyViewModel::loadMore,
                { nearbyViewModel.refresh() }
            )
            NearbyTab.Chat -> {
                val chatListOwner = LocalViewModelStoreOwner.current
                    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val defaultExtrasChatList = (chatListOwner as? HasDefaultViewModelProviderFactory)
                    ?.defaultViewModelCreationExtras ?: CreationExtras.Empty
                // A null key makes the store use its default key for the class, so every visit to
                // the Chat tab gets the same list model.
                val chatListVM: ChatListViewModel = viewModel(modelClass = ChatListViewModel::class, viewModelStoreOwner = chatListOwner, key = null, factory = ChatListViewModel.Factory(application), extras = defaultExtrasChatList)
                val chatListState by chatListVM.uiState.collectAsState()

                // Keyed on Unit, this runs once each time the tab enters composition. Leaving the
                // tab and coming back starts observe again on the same view model.
                LaunchedEffect(Unit) { chatListVM.observe() }

                // A conversation opens with the peer name found in the loaded list, or null if no
                // entry matches. Deletion goes straight to the view model with no confirmation.
                ChatListScreen(state = chatListState, onOpen = { peerId -> openChatState.value = OpenChat(peerUserId = peerId, nickname = chatListState.conversations.firstOrNull { it.peerUserId == peerId }?.peerName ?: peerId.toString()) }, onDelete = { peerId -> chatListVM.deleteConversation(peerId) })
            }
            NearbyTab.Profile -> {
                val myProfileOwner = LocalViewModelStoreOwner.current
                    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val defaultExtrasProfile = (myProfileOwner as? HasDefaultViewModelProviderFactory)
                    ?.defaultViewModelCreationExtras ?: CreationExtras.Empty
                // Created with a null key, so there is one shared instance, just as with the chat
                // list.
                val profileVM: MyProfileViewModel = viewModel(
                    modelClass = MyProfileViewModel::class,
                    viewModelStoreOwner = myProfileOwner,
                    key = null,
                    factory = MyProfileViewModel.Factory(application),
                    extras = defaultExtrasProfile
                )
                val profileState by profileVM.uiState.collectAsState()

                LaunchedEffect(Unit) { profileVM.observe() }

                // If tokenStore has no user id, 0 is used, which gives the key "videos-0" and
                // calls load(0).
                val currentUserId = application.tokenStore.userId ?: 0L

                val videosOwner = LocalViewModelStoreOwner.current
                    ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val defaultExtrasVideos = (videosOwner as? HasDefaultViewModelProviderFactory)
                    ?.defaultViewModelCreationExtras ?: CreationExtras.Empty
                // The key depends on currentUserId, so a different signed-in user gets a separate
                // videos model rather than the previous user's list.
                val videosVM: VideosViewModel = viewModel(
                    modelClass = VideosViewModel::class,
                    viewModelStoreOwner = videosOwner,
                    key = "videos-$currentUserId",
                    factory = VideosViewModel.Factory(currentUserId, application),
                    extras = defaultExtrasVideos
                )
                val videosState by videosVM.uiState.collectAsState()

                // Keyed on the model instance, so load runs again only when a different instance
                // is returned, such as after the user id changes.
                LaunchedEffect(videosVM) { videosVM.load(currentUserId) }

                // A saved visibility change also refreshes the nearby list so it reflects the new
                // setting. onMessage opens the conversation through openChatState, as the chat
                // list does.
                val profileActions = MyProfileActions(
                    onSave = { profileVM.save(it) },
                    onUploadAvatar = { profileVM.uploadAvatar(it) },
                    onVisibilityChange = { visible ->
                        profileVM.setVisible(visible, MainActivityRefreshAction(nearbyViewModel, 1))
                    },
                    onAcceptFriend = { profileVM.acceptFriend(it) },
                    onRejectFriend = { profileVM.rejectFriend(it) },
                    onMessage = { userId -> openChatState.value = OpenChat(peerUserId = userId, nickname = profileState.friends.firstOrNull { it.userId == userId }?.nickname ?: userId.toString()) },
                    onRequestEmailCode = { profileVM.requestCode(it) },
                    onVerifyEmailCode = { mode, email, code -> profileVM.verifyCode(mode, email, code) },
                    onClearEmailError = { profileVM.clearEmailError() },
                    onDeleteAccount = { profileVM.deleteAccount() },
                )
                // videoCount is the size of the list loaded so far, so it stays 0 until load fills
                // videosState.
                MyProfileScreen(state = profileState, savedEvents = profileVM.savedEvents, page = profileVM.page, onNavigate = { profileVM.dismiss(it) }, actions = profileActions, videos = { MyVideos(videosVM, videosState) }, videoCount = videosState.videos.size)
            }
        }
    }
}
