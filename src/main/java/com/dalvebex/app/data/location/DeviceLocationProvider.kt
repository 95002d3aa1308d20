package com.dalvebex.app.data.location

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.TaskExecutors
import com.dalvebex.app.NearbyApplication
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Resolves one device position by returning a recent cached fix when it is younger than the
 * caller's limit, otherwise asking the top-ranked platform provider for a fresh fix, and finally
 * falling back to the older cache; only latitude and longitude leave as DeviceLocation.
 */
class DeviceLocationProvider(private val context: NearbyApplication) {

    private val locationManager: LocationManager =
        context.getSystemService(LocationManager::class.java)!!

    /**
     * Evaluated once at construction, so every later lastKnown call on this instance takes the
     * same branch.
     */
    private val hasPlayServices: Boolean = GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) ==
        ConnectionResult.SUCCESS

    /**
     * Lazy, so the client is only built the first time lastKnown takes the Play Services branch.
     */
    private val fused: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(maxCachedAgeMs: Long): DeviceLocation {
        // isLocationEnabled exists only from API 28, so older releases skip this check and a
        // switched-off device surfaces as LocationUnavailableException instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !locationManager.isLocationEnabled) {
            throw LocationDisabledException("Location services are off")
        }

        // Fast path: the device's cached fix, if recent enough.
        val cached = lastKnown()
        // The comparison is strict: with maxCachedAgeMs of 60000, a fix 59999 ms old is returned,
        // while one exactly 60000 ms old goes on to a fresh request.
        if (cached != null && System.currentTimeMillis() - cached.time < maxCachedAgeMs) {
            return DeviceLocation(cached.latitude, cached.longitude)
        }

        // Fresh fix: top-ranked platform provider, capped at 30s so a cold GPS
        // never spins forever.
        val fresh = withTimeoutOrNull(30_000L) {
            // The top-ranked enabled provider is asked; with none enabled there is no fresh fix.
            enabledPlatformProviders().firstOrNull()?.let { platformSingleFix(it) }
        }

        // Fall back to the older cached fix so a slow fix still yields a location.
        val location = fresh ?: cached
            ?: throw LocationUnavailableException("Location unavailable")
        return DeviceLocation(location.latitude, location.longitude)
    }

    /**
     * The last known fix: Play Services' fused last location when Play Services is
     * available, otherwise the most recent last-known fix among
     * [enabledPlatformProviders].
     */
    @SuppressLint("MissingPermission")
    private suspend fun lastKnown(): Location? {
        // A failed task throws out of here and through getCurrentLocation; the platform fallback
        // below runs only when this yields null.
        val freshest = if (hasPlayServices) {
            suspendCancellableCoroutine<Location?> { cont ->
                val task = fused.lastLocation
                // Both listeners run on the main thread, and either one resumes the suspended
                // lastKnown call.
                task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { loc -> cont.resume(loc) }
                task.addOnFailureListener(TaskExecutors.MAIN_THREAD) { e -> cont.resumeWithException(e) }
            }
        } else {
            null
        }

        // Without Play Services, or when it has no fix, the enabled providers' last fixes are
        // compared by timestamp and the newest wins; no enabled providers or no stored fixes gives
        // null.
        return freshest ?: enabledPlatformProviders()
            .mapNotNull { provider ->
                // runCatching: one throwing provider must not abort the whole map.
                runCatching {
                    locationManager.getLastKnownLocation(provider)
                }.getOrNull()
            }
            .maxByOrNull { it.time }
    }

    /**
     * One fix from [provider], suspending until it arrives or the caller cancels.
     * Uses getCurrentLocation on API 30+, and a requestLocationUpdates one-shot on
     * older releases. Resumes with null if the request cannot be made.
     */
    @SuppressLint("MissingPermission")
    private suspend fun platformSingleFix(provider: String): Location? =
        suspendCancellableCoroutine { cont ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The signal links coroutine cancellation, including the 30 s timeout in
                // getCurrentLocation, to the platform request so the provider stops working.
                val signal = CancellationSignal()
                // runCatching: a request that throws resumes with null instead of
                // failing the caller.
                runCatching {
                    // The callback can deliver null when no fix is obtained, and that null becomes
                    // this function's result.
                    locationManager.getCurrentLocation(provider, signal, context.mainExecutor) { loc ->
                        cont.resume(loc)
                    }
                }.onFailure { cont.resume(null) }
                cont.invokeOnCancellation { signal.cancel() }
            } else {
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Unregistering on the first update turns continuous updates into a single
                        // fix, and isActive keeps a late update from resuming a cancelled
                        // coroutine.
                        locationManager.removeUpdates(this)
                        if (cont.isActive) {
                            cont.resume(location)
                        }
                    }
                }
                runCatching {
                    // Zero interval and zero distance ask for the earliest possible update,
                    // delivered on the main looper.
                    locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
                }.onFailure { cont.resume(null) }
                // On timeout or caller cancellation the listener is removed so updates stop
                // arriving.
                cont.invokeOnCancellation { locationManager.removeUpdates(listener) }
            }
        }

    /**
     * The subset of [PLATFORM_PROVIDERS] currently enabled on this device; a provider
     * whose [LocationManager.isProviderEnabled] check throws counts as disabled.
     */
    @SuppressLint("MissingPermission")
    private fun enabledPlatformProviders(): ArrayList<String> = ArrayList<String>().apply {
        // Iterating in ranked order keeps that order in the result.
        for (provider in PLATFORM_PROVIDERS) {
            val enabled = runCatching { locationManager.isProviderEnabled(provider) }
                .getOrDefault(false)
            if (enabled) add(provider)
        }
    }

    private companion object {
        /**
         * Ranking is fused first where the platform offers it (API 31 and above), then network,
         * then GPS; the list is built once when the companion loads.
         */
        val PLATFORM_PROVIDERS = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(LocationManager.FUSED_PROVIDER)
            }
            add(LocationManager.NETWORK_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
        }
    }
}
