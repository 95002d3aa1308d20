/*
 * Hosts the app's whole Compose UI: a bottom-tab scaffold whose body is chosen from three pieces
 * of local navigation state (the selected tab, an open chat and an open profile id), with a QR
 * overlay and a saved toast stacked on top. Screen data comes from NearbyViewModel's uiState. Deep
 * links, scanned QR codes and screen callbacks change the navigation state, mostly through
 * openRequest. Permission requests, the scanner and lifecycle refreshes run as launchers and
 * effects that pass their results back to the view model. Back presses are layered so that the
 * most recently opened layer closes first.
 */
@file:JvmName("MainActivityKt")

package com.dalvebex.app

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.dalvebex.app.ui.nearby.NearbyViewModel
import com.dalvebex.app.ui.nearby.QrOverlayState
import com.dalvebex.app.ui.profile.SavedToast
import net.nearbyapp.R

/**
 * Both location permissions are requested in one system prompt, and the grant callback below
 * accepts either one as enough.
 */
@JvmField
val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

@Composable
fun NearbyApp(
    pendingDeepLink: NavRequest?,
    onDeepLinkHandled: () -> Unit,
) {
    // Only the tab survives configuration changes and process recreation through rememberSaveable,
    // while the open chat and profile use plain remember and reset to null when the composition is
    // rebuilt.
    var selectedTab by rememberSaveable { mutableStateOf(NearbyTab.Nearby) }
    var openChat by remember { mutableStateOf<OpenChat?>(null) }
    var openProfileId by remember { mutableStateOf<Long?>(null) }
    val ctx = LocalContext.current
    // Requires the application object to be a NearbyApplication; any other application class makes
    // this cast throw.
    val app = ctx.applicationContext as NearbyApplication
    // viewModel returns the same instance for this owner on every recomposition, so the factory
    // only runs on first creation.
    val vm: NearbyViewModel = viewModel(factory = NearbyViewModel.Factory(app))
    val uiState by vm.uiState.collectAsState()

    // When the view model asks for location, use an existing grant or ask the system for one.
    val locationRequestLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (granted[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        ) {
            // If both permissions are denied, nothing is reported and the view model keeps its
            // current location state.
            vm.onLocationPermissionGranted()
        }
    }
    val requestLocationPermissions = { locationRequestLauncher.launch(LOCATION_PERMISSIONS) }
    // Keyed on Unit, so a single collector runs for the lifetime of this composition and handles
    // every permission prompt the view model emits.
    LaunchedEffect(Unit) {
        vm.showLocationPermissionDialog.collect {
            if (hasAnyLocationPermission(ctx)) {
                vm.onLocationPermissionGranted()
            } else {
                requestLocationPermissions()
            }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        // Stays false through the first STARTED entry, so the first start skips the refresh. Every
        // later return from the background, for example stop and then start, calls
        // requestProfileRefresh.
        var wasStopped = false
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                // repeatOnLifecycle reruns this block each time the lifecycle reaches STARTED, and
                // the finally block marks later runs even if this one is cancelled.
                if (wasStopped) vm.requestProfileRefresh()
            } finally {
                wasStopped = true
            }
        }
    }

    // Shared by deep links and scanned codes: switches to the screen a request points at.
    val openRequest: (NavRequest) -> Unit = { target ->
        openProfileId = null
        openChat = null
        when (target) {
            is NavRequest.Chat -> {
                // Deep links carry only the chat id, so the remote id is left null. For example,
                // Chat(5) opens OpenChat(5, null) on the Friends tab.
                openChat = OpenChat(target.chatId, null)
                selectedTab = NearbyTab.Friends
            }
            // Both overlays were cleared first, so each branch only chooses the tab that becomes
            // visible.
            NavRequest.Scan -> selectedTab = NearbyTab.Friends
            NavRequest.Nearby -> selectedTab = NearbyTab.Nearby
            NavRequest.Profile -> selectedTab = NearbyTab.Profile
            NavRequest.Friends -> selectedTab = NearbyTab.Friends
        }
    }

    // A result with no contents ends quietly. Contents that parseNavRequest cannot read show a
    // short toast instead of navigating.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { value ->
            val target = parseNavRequest(value)
            if (target != null) {
                openRequest(target)
            } else {
                android.widget.Toast.makeText(ctx, "Not a Nearby QR code", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Read during composition because the launch lambda below runs in a click handler, where
    // stringResource cannot be called.
    val scanPrompt = stringResource(R.string.scan_prompt)
    val openScanner = {
        scanLauncher.launch(
            ScanOptions().apply {
                setPrompt(scanPrompt)
                setBeepEnabled(false)
                setOrientationLocked(false)
            },
        )
    }

    // Reruns whenever a new link arrives, then tells the caller it was consumed.
    LaunchedEffect(pendingDeepLink) {
        pendingDeepLink?.let {
            openRequest(it)
            onDeepLinkHandled()
        }
    }

    // Composed before the inner handlers, so while a profile or chat is open the handlers composed
    // later take back presses first.
    BackHandler(enabled = openProfileId != null || openChat != null) {
        openProfileId = null
        openChat = null
    }

    Scaffold(
        bottomBar = {
            // Hide tab bar when viewing a friend's profile or inside a chat.
            if (openProfileId == null && openChat == null) {
                NavigationBar {
                    NearbyTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab == tab,
                            onClick = { selectedTab = tab },
                            icon = { Icon(tab.icon, null) },
                            label = { Text(stringResource(tab.labelRes)) },
                        )
                    }
                }
            }
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            // Friends are searched before nearby peers. A null result sends the body to the lookup
            // screen instead of the profile.
            val currentFriendProfile = openProfileId
                ?.let { uiState.fullFriendProfileById[it] ?: uiState.fullNearbyProfileById[it] }
            // Not found only after the view model sets deepLinkProfileNotFound; until then the
            // lookup screen shows loading.
            val friendNotFound = openProfileId != null &&
                currentFriendProfile == null &&
                uiState.deepLinkProfileNotFound
            val friendQrPayload = friendNotFound.let { notFound ->
                if (!notFound || currentFriendProfile != null) return@let null
                // friendNotFound already implies openProfileId is set, so the non-null assertion
                // holds here.
                vm.qrFallbackForFriendProfile(openProfileId!!, includeShareChatAction = false)
            }
            when {
                // Branch order sets priority: profile, then lookup, then chat, then tabs. Opening
                // a profile from a chat leaves openChat set, so backing out of the profile returns
                // to the chat.
                openProfileId != null && currentFriendProfile != null -> {
                    BackHandler { vm.clearFriendProfileLoading(); openProfileId = null }
                    PeerProfileScreen(
                        profile = currentFriendProfile,
                        onBack = { vm.clearFriendProfileLoading(); openProfileId = null },
                        myChatColor = uiState.myProfile.chatColor,
                        showFriendAction = false,
                        friendAction = null,
                        actionBottomPadding = 0.dp,
                        onShareProfile = { url, label, qrColor ->
                            vm.shareFriendProfile(
                                friendId = openProfileId!!, shareUrl = url, contentDescription = label,
                                qrContentColor = qrColor, context = ctx,
                            )
                        },
                    )
                }
                // A profile id with no loaded profile shows the lookup screen, which covers both
                // loading and not found.
                openProfileId != null -> {
                    NearbyFriendLookupScreen(
                        isLoading = uiState.friendProfileLoading,
                        notFound = friendNotFound,
                        qrShareData = friendQrPayload?.let { payload ->
                            val (content, title) = payload
                            // The fallback returns a pair of QR content and title, colored with
                            // the user's own chat color.
                            QrPayload(
                                qrContent = content,
                                qrContentColor = uiState.myProfile.chatColor,
                                shareTitle = title,
                            )
                        },
                        onBack = { vm.clearFriendProfileLoading(); openProfileId = null },
                    )
                }
                openChat != null -> {
                    // Copied into a val so the lambdas below keep this chat even if openChat
                    // changes later.
                    val currentChat = openChat!!
                    val resolved = uiState.friends.find { it.id == currentChat.friendId }
                    // Nothing is drawn for the chat until a friend with this id appears in
                    // uiState.friends.
                    if (resolved != null) {
                        BackHandler { openChat = null }
                        ChatScreen(
                            friend = resolved,
                            messages = uiState.messagesForFriend,
                            myChatColor = uiState.myProfile.chatColor,
                            onBack = { openChat = null },
                            onSend = { text -> vm.sendMessage(currentChat.friendId, text) },
                            onViewProfile = {
                                if (resolved.remoteId != null) {
                                    // Profiles are only reachable through a remote id; friends
                                    // without one ignore this action.
                                    vm.openFullProfile(resolved.remoteId)
                                    openProfileId = resolved.remoteId
                                }
                            },
                        )
                    }
                }
                else -> {
                    // Each branch uses the animated tab value rather than selectedTab, so the
                    // outgoing tab keeps its content while it fades out.
                    AnimatedContent(
                        targetState = selectedTab,
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                        label = "tab",
                        modifier = Modifier.fillMaxSize(),
                    ) { tab ->
                        when (tab) {
                            // Opening a profile or chat from here also switches to Friends, so
                            // backing out of it lands on the Friends tab rather than Nearby.
                            NearbyTab.Nearby -> NearbyScreen(
                            peers = uiState.peers, hasLocation = uiState.hasLocationPermission,
                            isLoading = uiState.peersLoading, loadError = uiState.peersError,
                            onRetry = { vm.requestLocationCheck() },
                            onOpenProfile = {
                                vm.openFullProfile(it.id)
                                openProfileId = it.id
                                selectedTab = NearbyTab.Friends
                            },
                            onOpenChat = {
                                if (it.id != null) {
                                    // The chat id comes from openDrawerChat's result and not from
                                    // the peer, so the chat screen can look it up in
                                    // uiState.friends.
                                    val chat = vm.openDrawerChat(it)
                                    openChat = OpenChat(chat.id, null)
                                    selectedTab = NearbyTab.Friends
                                }
                            },
                            onOpenQr = { it.shareData?.let { qr -> vm.openQrDialog(ctx, qr) } },
                            onSetLocation = { vm.setLocationSharing(it) },
                            onGrantLocation = { requestLocationPermissions() },
                        )
                        // Loading and error states are fixed here; this tab always renders from
                        // the current friends list.
                        NearbyTab.Friends -> FriendsScreen(
                            friends = uiState.friends, unreadCounts = uiState.unreadCounts,
                            isLoading = false, loadError = null,
                            onScan = { openScanner() },
                            onShowMyQr = { uiState.myQrShareData?.let { qr -> vm.openQrDialog(ctx, qr) } },
                            onOpen = { friend -> openChat = OpenChat(friend.id, friend.remoteId) },
                            onViewProfile = { friend ->
                                val rid = friend.remoteId ?: friend.id
                                vm.openFullProfile(rid); openProfileId = rid
                            },
                            onRemove = { vm.remove(it.id) },
                        )
                        NearbyTab.Profile -> ProfileScreen(
                            profile = uiState.myProfile, unreadMatchCount = uiState.unreadMatchCount,
                            onSave = { vm.saveProfile(it) }, onShareQr = { vm.openQrDialog(ctx, it) },
                            onViewReceived = { vm.openReceivedLikes() },
                        )
                    }
                    }
                }
            }

            // The same lambda serves both back and the overlay's own dismiss, so the two close it
            // the same way.
            val qrOverlayDismiss = { vm.dismissQrOverlay() }
            // Composed after all content handlers, so while the overlay is visible a back press
            // closes it before any chat or profile.
            BackHandler(enabled = uiState.isQrOverlayVisible, onBack = qrOverlayDismiss)

            // Read directly from QrOverlayState, not from uiState.
            val showSaved = com.dalvebex.app.ui.nearby.QrOverlayState.showSaved
            // Counts how many times the toast has been shown and is passed to SavedToast each
            // time.
            val savedCount = remember { mutableStateOf(0) }

            // Placed after the body in the same Box, so the overlay and toast draw over every
            // screen and the tab bar area inside it.
            Box(Modifier.fillMaxSize()) {
                AnimatedVisibility(
                    visible = uiState.isQrOverlayVisible,
                    enter = fadeIn(tween(200)),
                    exit = fadeOut(tween(200)),
                ) {
                    QrOverlayScreen(
                        contentBitmap = uiState.qrOverlayBitmap,
                        contentTitle = uiState.qrOverlayTitle,
                        contentDescription = uiState.qrOverlayContentDescription,
                        hint = uiState.qrOverlayHint,
                        isLoading = uiState.qrOverlayIsLoading,
                        onDismiss = qrOverlayDismiss,
                    )
                }

                AnimatedVisibility(
                    visible = showSaved,
                    label = "SavedToastTransition",
                    enter = fadeIn(tween(200)),
                    exit = fadeOut(tween(200)),
                ) {
                    SavedToast(savedCount.value)
                }

                // The effect exists only while the flag is set, so each time the toast is shown
                // the count goes up once and the flag is cleared after 1200 ms, leaving a 200 ms
                // fade-out.
                if (showSaved) {
                    LaunchedEffect(qrOverlayDismiss) {
                        savedCount.value += 1
                        kotlinx.coroutines.delay(1200)
                        QrOverlayState.showSaved = false
                    }
                }
            }
        }
    }
}
