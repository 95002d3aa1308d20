/*
 * Drives the nearby-users screen by holding a NearbyUiState flow, seeded from the cached nearby
 * list, that the UI collects. Online flags are patched in place from profile updates, and refresh
 * gets the current location, reports it and shows either fresh or cached nearby users. A one-time
 * bootstrap guarded by a mutex authenticates, publishes Signal keys, starts chat listening and
 * launches the integrity self-check. Both init and every refresh call it, so whichever arrives
 * first does the work. Refresh does nothing until hasLocationPermission is set, normally through
 * onLocationPermissionGranted. loadMore appends the next server page.
 */
package com.dalvebex.app.ui.nearby

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.auth.RegistrationProofs
import com.dalvebex.app.data.chat.ChatRepository
import com.dalvebex.app.data.location.LocationDisabledException
import com.dalvebex.app.data.location.LocationRepository
import com.dalvebex.app.data.location.LocationUnavailableException
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.signal.SignalKeyManager
import com.dalvebex.app.errorText
import com.dalvebex.app.push.PushTokenRegistrar
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.nearbyapp.R

class NearbyViewModel(
    private val application: NearbyApplication,
    private val authRepository: AuthRepository,
    private val locationRepository: LocationRepository,
    private val signalKeyManager: SignalKeyManager,
    val chatRepository: ChatRepository,
) : ViewModel() {

    /**
     * Set only as the last step under the lock, so a bootstrap that throws partway is retried in
     * full by the next caller.
     */
    private var bootstrapped = false

    private val _uiState = MutableStateFlow(
        locationRepository.cachedNearby()?.users.orEmpty().let { cachedUsers ->
            // A cached page shorter than 50 rows means there are no more server pages.
            NearbyUiState(false, cachedUsers, null, true, false, false, cachedUsers.size < 50)
        },
    )
    val uiState: StateFlow<NearbyUiState> = _uiState.asStateFlow()

    /**
     * Blocks overlapping refreshes and is cleared in finally, so a failed refresh never blocks
     * later ones.
     */
    private var refreshInFlight = false
    private var loadMoreFailedAt = 0L
    var hasLocationPermission = false

    private val bootstrapLock = Mutex()

    init {
        viewModelScope.launch {
            application.profileRepository.onlineUpdates.collect { (peerId, online) ->
                // An update without an online flag says nothing about presence.
                if (online == null) return@collect
                val uid = peerId.toLong()
                _uiState.update { state ->
                    val list = state.users
                    if (list.isEmpty()) return@update state
                    // Returning the same state when no matching row differs skips building a new
                    // list; for example, an online=true update for a user already shown online
                    // leaves the state untouched.
                    if (list.none { it.userId == uid && it.isOnline != online }) return@update state
                    val newList = list.map { u ->
                        if (u.userId == uid) u.copy(isOnline = online) else u
                    }
                    state.copy(users = newList)
                }
            }
        }
        viewModelScope.launch {
            try {
                ensureBootstrapped()
            } catch (e: Exception) {
                // A failed bootstrap becomes the screen error, and a 403 maps to the
                // app-verification message through REGISTER_ERRORS.
                _uiState.update { it.copy(error = application.errorText(e, REGISTER_ERRORS)) }
            }
        }
    }

    /** One-time bootstrap: authenticate, publish Signal keys, start chat listening and the integrity self-check. */
    suspend fun ensureBootstrapped() {
        bootstrapLock.withLock {
            if (bootstrapped) return
            authRepository.ensureAuthenticated()
            signalKeyManager.ensureKeysPublished()
            // A failed pre-key top-up is only logged so bootstrap can still complete, while
            // failures from authentication or key publication above propagate to the caller.
            try {
                signalKeyManager.replenishPreKeysIfNeeded()
            } catch (e: Throwable) {
                Log.w(TAG, "prekey top-up failed", e)
            }
            chatRepository.startListening()

            // Both jobs are launched rather than awaited, so they run after the lock is released
            // and are cancelled with the ViewModel. The push token goes up now that a session
            // exists: one issued before sign-in was dropped.
            viewModelScope.launch { PushTokenRegistrar.registerCurrentToken() }
            viewModelScope.launch { integritySelfCheckOncePerVersion() }

            bootstrapped = true
        }
    }

    // Once per app version, run the registration-proof self-check; a failure is only logged
    // and the check is retried on the next bootstrap.
    private suspend fun integritySelfCheckOncePerVersion() {
        val prefs = application.getSharedPreferences("integrity", Context.MODE_PRIVATE)
        // The stored marker is compared with the same constant written on success below, so the
        // check repeats on each bootstrap until it succeeds once.
        if (prefs.getInt("checked_version", 0) == 32) return
        try {
            RegistrationProofs.selfCheck(application)
            prefs.edit().putInt("checked_version", 32).apply()
        } catch (e: Throwable) {
            Log.w(TAG, "integrity self-check failed", e)
        }
    }

    fun onLocationPermissionGranted() {
        hasLocationPermission = true
        _uiState.update { it.copy(needsLocationPermission = false) }
        refresh()
    }

    fun refresh(force: Boolean = false) {
        if (!hasLocationPermission || refreshInFlight) return
        // Stealth mode clears the list without touching location or the network, and
        // refreshInFlight is never set on this path.
        if (application.tokenStore.prefs.getBoolean("stealth_mode", false)) {
            _uiState.update { it.copy(stealthHidden = true, error = null, users = emptyList()) }
            return
        }
        refreshInFlight = true
        viewModelScope.launch {
            try {
                _uiState.update { state ->
                    state.copy(
                        isLoading = force || state.users.isEmpty(),
                        error = null,
                        stealthHidden = false,
                    )
                }
                // The location lookup runs alongside bootstrap, and getOrThrow rethrows its
                // failure into the catch below.
                val locationJob = async { locationRepository.currentLocation() }
                ensureBootstrapped()
                val location = locationJob.await().getOrThrow()

                val didReport = locationRepository.reportIfNeeded(location)
                val cached = locationRepository.cachedNearby()
                // A cache younger than 90 seconds counts as fresh: fetched 60 s ago with no report
                // and no force reuses the cached users, while 100 s ago triggers a fetch.
                val freshCache = cached != null && System.currentTimeMillis() - cached.fetchedAtMillis < 90_000L
                val users = if (force || didReport || !freshCache) {
                    locationRepository.fetchNearby()
                } else {
                    cached!!.users
                }
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        users = users,
                        endReached = users.size < 50,
                    )
                }
            } catch (e: Exception) {
                // Location failures get their own messages, and everything else goes through the
                // shared error mapping.
                val msg = when (e) {
                    is LocationDisabledException -> application.getString(R.string.error_location_disabled)
                    is LocationUnavailableException -> application.getString(R.string.error_location_unavailable)
                    else -> application.errorText(e, REGISTER_ERRORS)
                }
                _uiState.update { it.copy(isLoading = false, error = msg) }
            } finally {
                refreshInFlight = false
            }
        }
    }

    /**
     * Appends the next page of 50 nearby users, starting at the rows already loaded. Runs only when
     * no load or refresh is running, users are listed, more pages remain and at least five seconds
     * have passed since a page failed.
     */
    fun loadMore() {
        val ui = _uiState.value
        if (ui.loadingMore || ui.endReached || ui.isLoading || ui.users.isEmpty() || refreshInFlight ||
            System.currentTimeMillis() - loadMoreFailedAt < 5_000L
        ) return
        // Set before the launch, so a second call meanwhile returns early.
        _uiState.update { it.copy(loadingMore = true) }
        val existing = ui.users
        viewModelScope.launch {
            try {
                val page = ApiClient.service.nearby(limit = 50, offset = existing.size)
                loadMoreFailedAt = 0L
                _uiState.update { current ->
                    // Appended only when the list was not replaced while the page loaded; rows
                    // already listed are dropped and a short page ends the list.
                    if (current.users !== existing) return@update current.copy(loadingMore = false)
                    val seen = existing.mapTo(HashSet()) { it.userId }
                    current.copy(loadingMore = false, users = existing + page.filter { it.userId !in seen }, endReached = page.size < 50)
                }
            } catch (e: Exception) {
                loadMoreFailedAt = System.currentTimeMillis()
                _uiState.update { it.copy(loadingMore = false, error = application.getString(R.string.more_couldnt_load)) }
            }
        }
    }

    class Factory(private val application: NearbyApplication) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return NearbyViewModel(
                application = application,
                authRepository = AuthRepository(application, application.tokenStore),
                locationRepository = application.locationRepository,
                signalKeyManager = application.signalKeyManager,
                chatRepository = application.chatRepository,
            ) as T
        }
    }

    companion object {
        private const val TAG = "NearbyViewModel"
        val REGISTER_ERRORS = mapOf(403 to R.string.error_app_verification)
    }
}
