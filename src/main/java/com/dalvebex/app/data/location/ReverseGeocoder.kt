/*
 * Turns coordinates into a short address string on the device, with a 4-second limit. API 33 and
 * newer use the listener-based lookup; older versions run the blocking lookup on the IO
 * dispatcher.
 */
package com.dalvebex.app.data.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** On-device reverse geocoding. Returns the first address line (at most 120 chars), or null when the
 *  device has no geocoder, the lookup fails or it times out. */
object ReverseGeocoder {

    suspend fun addressOf(context: Context, lat: Double, lng: Double): String? {
        if (!Geocoder.isPresent()) return null
        val geocoder = Geocoder(context)
        // When the timeout expires, the lookup is cancelled and the elvis returns null.
        val result = withTimeoutOrNull(4_000) {
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    suspendCancellableCoroutine<Address?> { cont ->
                        geocoder.getFromLocation(lat, lng, 1, object : Geocoder.GeocodeListener {
                            override fun onGeocode(addresses: MutableList<Address>) = cont.resume(addresses.firstOrNull())
                            // Errors resume with null rather than an exception, so both a failure
                            // and an empty result end up as a null address.
                            override fun onError(errorMessage: String?) = cont.resume(null)
                        })
                    }
                } else {
                    @Suppress("DEPRECATION")
                    withContext(Dispatchers.IO) { geocoder.getFromLocation(lat, lng, 1)?.firstOrNull() }
                }
            }.getOrNull()
        } ?: return null
        // Example: an address line of "  Main St 5  " becomes "Main St 5". An all-blank line gives
        // null, and anything longer than 120 characters is cut off.
        return result.getAddressLine(0)?.trim()?.takeIf { it.isNotEmpty() }?.take(120)
    }
}
