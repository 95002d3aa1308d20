/*
 * Keeps two things in shared preferences between backend calls: the last nearby-user list and the
 * last position we reported. fetchNearby loads the list from ApiClient and overwrites the cache.
 * cachedNearby reads that cache back so it can be shown at once without a network call.
 * reportIfNeeded checks a new location against the stored LastReport and posts only when a
 * distance or time threshold is crossed, then stores the new point.
 */
package com.dalvebex.app.data.location

import android.content.Context
import android.location.Location
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.LocationReportRequest
import com.dalvebex.app.data.network.dto.NearbyUserResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Backend-Aufrufe + Aktualisierungs-Regel (ab 200m oder ab 30 min). Cached den
 *  letzten Nearby-Response lokal für sofortige Anzeige beim Kaltstart ohne Backend-Aufruf. */
class LocationRepository(app: NearbyApplication, val deviceLocationProvider: DeviceLocationProvider) {

    private val prefs = app.getSharedPreferences("nearby_location_cache", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val usersSerializer = ListSerializer(NearbyUserResponse.serializer())

    /** Sync: the cached nearby list with its fetch time, if any. */
    fun cachedNearby(): CachedNearby? {
        val raw = prefs.getString(KEY_NEARBY, null) ?: return null
        // A stored string that no longer decodes is treated like an empty cache and returns null
        // instead of throwing.
        val users = runCatching { json.decodeFromString(usersSerializer, raw) }.getOrNull() ?: return null
        // The fetch time falls back to 0 when the list is present but its timestamp key is
        // missing.
        return CachedNearby(users, prefs.getLong(KEY_NEARBY_AT, 0))
    }

    /** The device position, as chat and the nearby list ask for it (a fix up to 10 minutes old). */
    suspend fun currentLocation(): Result<DeviceLocation> =
        runCatching { deviceLocationProvider.getCurrentLocation(600_000L) }

    suspend fun fetchNearby(): List<NearbyUserResponse> {
        val fresh = ApiClient.service.nearby(limit = 50)
        // The cache is written only after the call returns, so if nearby throws, the previous list
        // stays cached.
        prefs.edit()
            .putString(KEY_NEARBY, json.encodeToString(usersSerializer, fresh))
            .putLong(KEY_NEARBY_AT, System.currentTimeMillis())
            .apply()
        return fresh
    }

    /** Posts our position only if moved at least 200m OR at least 30 min since the last report. Returns true if posted. */
    suspend fun reportIfNeeded(location: DeviceLocation): Boolean {
        val now = System.currentTimeMillis()
        val lastJson = prefs.getString(KEY_LAST, null)
        val last = lastJson?.let { runCatching { json.decodeFromString(LastReport.serializer(), it) }.getOrNull() }

        // Worked example: a last report 150 m away and 20 min old fails both tests, so nothing is
        // sent. At exactly 30 min (1,800,000 ms), or at 200 m or more, it reports.
        val shouldReport = last == null ||
            FloatArray(1).also { Location.distanceBetween(last.lat, last.lng, location.lat, location.lng, it) }[0] >= 200f ||
            now - last.atMillis >= 30 * 60_000L

        if (!shouldReport) return false

        // The new reference point is saved only after this post succeeds, so a failed call keeps
        // the old point and the next call tries again.
        ApiClient.service.reportLocation(LocationReportRequest(lat = location.lat, lng = location.lng))
        prefs.edit()
            .putString(KEY_LAST, json.encodeToString(LastReport.serializer(), LastReport(location.lat, location.lng, now)))
            .apply()
        return true
    }

    /** Drops the last reported position, so the next [reportIfNeeded] reports. */
    fun forgetLastReport() {
        prefs.edit().remove(KEY_LAST).apply()
    }

    /** Drops the cached nearby list and the last report, when this install changes its account. */
    fun forgetAll() {
        prefs.edit().clear().apply()
    }

    @Serializable
    data class LastReport(val lat: Double, val lng: Double, val atMillis: Long)

    private companion object {
        const val KEY_LAST = "last_report"
        const val KEY_NEARBY = "nearby_users"
        const val KEY_NEARBY_AT = "nearby_fetched_at"
    }
}
