/*
 * The Nearby tab under Robolectric against the replacement server: with a location permission and
 * a platform fix the view model reports the position and lists the nearest accounts (TestPeers
 * that reported theirs), the screen shows them with their distances, and the cache, paging,
 * location errors, stealth mode and online updates behave as the tab needs.
 */
package com.dalvebex.app.ui.nearby

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.network.dto.NearbyUserResponse
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.testing.TestPeer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.nearbyapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NearbyTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val store = ViewModelStore()
    private val vm by lazy { ViewModelProvider(store, NearbyViewModel.Factory(app))[NearbyViewModel::class.java] }

    @After
    fun tearDown() {
        store.clear()
        app.chatRepository.stopListening()
    }

    /** Grants the permission and gives the GPS provider a fresh fix at [lat], [lng]. */
    private fun deviceAt(lat: Double, lng: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    private fun peerAt(lat: Double, lng: Double) = TestPeer(TestBackend.server.url).register().reportLocation(lat, lng)

    /** Runs the main looper (by [step] of clock each round) until [done] holds for the state. */
    private fun await(step: Duration = Duration.ZERO, done: (NearbyUiState) -> Boolean): NearbyUiState {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done(vm.uiState.value)) {
            check(System.currentTimeMillis() < deadline) { "timed out in ${vm.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
        return vm.uiState.value
    }

    private fun ids(state: NearbyUiState) = state.users.map { it.userId }

    @Test
    fun grantedPermissionReportsTheLocationAndListsTheNearestWithDistances() {
        val far = peerAt(10.03, 20.0)
        val near = peerAt(10.01, 20.0)
        val mid = peerAt(10.02, 20.0)
        deviceAt(10.0, 20.0)
        compose.setContent {
            NearbyScreen(vm.uiState.collectAsState().value, {}, {}, {}, { vm.refresh(true) }, vm::loadMore, { vm.refresh(true) })
        }
        vm.onLocationPermissionGranted()
        // The server lists nobody to a caller that never reported a position.
        val state = await { it.users.isNotEmpty() }
        assertEquals(listOf(near.userId, mid.userId, far.userId), ids(state).take(3))
        compose.onNodeWithText("1.1 km").assertExists()
        compose.onNodeWithText("2.2 km").assertExists()
        compose.onNodeWithText("3.3 km").assertExists()
    }

    @Test
    fun rowsShowAnOffsetlessLastSeenAndTheLoadMoreSpinnerFollowsLoadingMore() {
        val user = NearbyUserResponse(7, "ann", null, null, 0.46, false, "2026-01-01T10:00:00")
        compose.setContent {
            NearbyScreen(NearbyUiState(false, listOf(user), null, false, false, true, false), {}, {}, {}, {}, {}, {})
        }
        compose.onNodeWithText("ann").assertExists()
        compose.onNodeWithText("0.5 km").assertExists()
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
    }

    @Test
    fun refreshWithin90SecondsReusesTheCacheAndAForcedOneFetches() {
        val first = peerAt(-10.01, 30.0)
        deviceAt(-10.0, 30.0)
        vm.onLocationPermissionGranted()
        await { it.users.isNotEmpty() }
        val newcomer = peerAt(-10.005, 30.0)

        vm.refresh()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(first.userId, ids(vm.uiState.value).first())

        vm.refresh(force = true)
        assertEquals(listOf(newcomer.userId, first.userId), ids(await { newcomer.userId in ids(it) }).take(2))
    }

    @Test
    fun loadMoreAppendsTheNextPageWithoutDuplicatesAndStopsAtTheEnd() {
        val peers = (1..60).map { peerAt(-40.0 + it * 0.001, 50.0) }
        deviceAt(-40.0, 50.0)
        vm.onLocationPermissionGranted()
        assertEquals(peers.take(50).map { it.userId }, ids(await { it.users.isNotEmpty() }))
        // A newcomer nearer than all shifts the server's rows by one: the next page repeats row 50.
        peerAt(-40.0, 50.0)
        while (!vm.uiState.value.endReached) {
            val before = vm.uiState.value.users.size
            vm.loadMore()
            await { !it.loadingMore && (it.users.size > before || it.endReached) }
        }
        val users = ids(vm.uiState.value)
        assertEquals(users.distinct(), users)
        assertEquals(peers.map { it.userId }, users.take(60))
        vm.loadMore()
        assertFalse(vm.uiState.value.loadingMore)
    }

    @Test
    fun locationDisabledAndNoFixGiveTheirMessages() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLocationEnabled(false)
        vm.onLocationPermissionGranted()
        assertEquals(app.getString(R.string.error_location_disabled), await { it.error != null }.error)

        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        vm.refresh(force = true)
        // No last fix: the one-shot request runs out after 30 s.
        val state = await(Duration.ofSeconds(5)) { it.error != null && !it.isLoading }
        assertEquals(app.getString(R.string.error_location_unavailable), state.error)
    }

    @Test
    fun stealthModeEmptiesTheListWithoutTouchingLocationOrNetwork() {
        peerAt(30.01, -40.0)
        deviceAt(30.0, -40.0)
        vm.onLocationPermissionGranted()
        await { it.users.isNotEmpty() }
        runBlocking { app.accountRepository.setStealthMode(true) }
        val fetchedAt = app.locationRepository.cachedNearby()!!.fetchedAtMillis
        // Were the location read, this would fail with the location-disabled message.
        locations.setLocationEnabled(false)

        vm.refresh(force = true)
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        val state = vm.uiState.value
        assertTrue(state.stealthHidden && state.users.isEmpty())
        assertNull(state.error)
        assertEquals(fetchedAt, app.locationRepository.cachedNearby()!!.fetchedAtMillis)
    }

    @Test
    fun anOnlineUpdatePatchesARow() {
        val peer = TestPeer(TestBackend.server.url).register()
        // A list cached while the peer was offline is shown at start.
        val row = NearbyUserResponse(peer.userId, "", null, null, 1.0, false, "2026-01-01T10:00:00Z")
        app.getSharedPreferences("nearby_location_cache", 0).edit()
            .putString("nearby_users", Json.encodeToString(listOf(row))).commit()
        assertFalse(vm.uiState.value.users.single().isOnline)

        // Opening the peer's profile (once signed in) tells that the peer is online.
        await { app.tokenStore.hasSession() }
        runBlocking { app.profileRepository.getProfile(peer.userId, forceRefresh = true) }
        assertTrue(await { it.users.single().isOnline }.users.single().isOnline)
    }
}
