/*
 * Hosts the app's whole Compose UI: a bottom-tab scaffold whose body, NearbyAppContent, is chosen
 * from three pieces of local navigation state (the selected tab, an open chat and an open profile
 * id). Screen data comes from NearbyViewModel's uiState. Deep links, scanned QR codes and screen
 * callbacks change the navigation state, profiles through openProfile. The location permission
 * request and the scanner run as launchers that pass their results back. Back presses close the
 * profile first, then the chat.
 */
@file:JvmName("MainActivityKt")

package com.dalvebex.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.dalvebex.app.ui.nearby.NearbyViewModel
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
    navRequest: NavRequest?,
    onNavRequestHandled: () -> Unit,
) {
    // Only the tab survives configuration changes and process recreation through rememberSaveable,
    // while the open chat and profile use plain remember and reset to null when the composition is
    // rebuilt.
    val selectedTab = rememberSaveable { mutableStateOf(NearbyTab.Nearby) }
    val openChat = remember { mutableStateOf<OpenChat?>(null) }
    val openProfileId = remember { mutableStateOf<Long?>(null) }
    val ctx = LocalContext.current
    // Requires the application object to be a NearbyApplication; any other application class makes
    // this cast throw.
    val app = ctx.applicationContext as NearbyApplication
    // viewModel returns the same instance for this owner on every recomposition, so the factory
    // only runs on first creation.
    val vm: NearbyViewModel = viewModel(factory = NearbyViewModel.Factory(app))
    val uiState = vm.uiState.collectAsState()

    // Ask for location at start: use an existing grant or ask the system for one.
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
    @Suppress("UNCHECKED_CAST")
    val requestLocationPermissions = MainActivityLaunchAction(locationRequestLauncher as ManagedActivityResultLauncher<Any?, *>, 0)
    LaunchedEffect(Unit) {
        if (LOCATION_PERMISSIONS.any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }) {
            vm.onLocationPermissionGranted()
        } else {
            requestLocationPermissions()
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Shared by deep links and scanned codes: one's own id switches to the Profile tab, any other
    // id opens that user's profile.
    val openProfile: (Long) -> Unit = { userId ->
        if (userId == app.tokenStore.userId) {
            openProfileId.value = null
            openChat.value = null
            selectedTab.value = NearbyTab.Profile
        } else {
            openProfileId.value = userId
        }
    }

    // A result with no contents ends quietly. Contents that parse cannot read show a short toast
    // instead of navigating.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { value ->
            val target = parse(value)
            if (target != null) {
                openProfile(target)
            } else {
                android.widget.Toast.makeText(ctx, R.string.scan_not_nearby, android.widget.Toast.LENGTH_SHORT).show()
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

    // Reruns whenever a new request arrives, then tells the caller it was consumed. A blank
    // nickname falls back to the id.
    LaunchedEffect(navRequest) {
        when (navRequest) {
            is NavRequest.Chat -> {
                openProfileId.value = null
                openChat.value = OpenChat(navRequest.peerUserId, navRequest.nickname.ifBlank { navRequest.peerUserId.toString() })
                onNavRequestHandled()
            }
            is NavRequest.Profile -> {
                openProfile(navRequest.userId)
                onNavRequestHandled()
            }
        }
    }

    // The profile closes first, then the chat.
    @Suppress("UNCHECKED_CAST")
    val closeLayer = remember { MainActivityToggleAction(0, openProfileId as MutableState<Any?>, openChat as MutableState<Any?>) }
    BackHandler(enabled = openProfileId.value != null || openChat.value != null, onBack = closeLayer)

    Scaffold(
        bottomBar = {
            // Hide tab bar when viewing a profile or inside a chat.
            if (openProfileId.value == null && openChat.value == null) {
                NavigationBar {
                    NearbyTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = selectedTab.value == tab,
                            onClick = { selectedTab.value = tab },
                            icon = { Icon(tab.icon, null) },
                            label = { Text(stringResource(tab.labelRes)) },
                        )
                    }
                }
            }
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            NearbyAppContent(
                openProfileId.value, openChat.value, uiState,
                onNearbySearch = { text -> (parse(text) ?: text.trim().toLongOrNull())?.let(openProfile) },
                onNearbyScan = openScanner,
                vm,
                onNearbyRefresh = MainActivityRefreshAction(vm, 0),
                app, openProfileId, openChat, lifecycleOwner, ctx, selectedTab,
            )()
        }
    }
}
