/*
 * A fresh fix comes from the top-ranked provider that is switched on.
 */
package com.dalvebex.app.data.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalvebex.app.NearbyApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceLocationProviderTest {
    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()

    private fun gpsFix(lat: Double, ageMs: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 11.5; time = System.currentTimeMillis() - ageMs
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun withFusedAndNetworkOffTheFreshFixComesFromGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(gpsFix(48.0, ageMs = 600_000))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))

        val result = CoroutineScope(Dispatchers.Unconfined).async { DeviceLocationProvider(app).getCurrentLocation(60_000) }
        locations.simulateLocation(gpsFix(48.1, ageMs = 0))
        shadowOf(Looper.getMainLooper()).idle()
        try {
            assertEquals(DeviceLocation(48.1, 11.5), result.getCompleted())
        } finally {
            result.cancel()
        }
    }
}
