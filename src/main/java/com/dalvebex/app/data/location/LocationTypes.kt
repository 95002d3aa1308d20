/*
 * The values the location layer hands out: a device position, the two ways getting one fails,
 * and the cached nearby list with the time it was fetched.
 */
package com.dalvebex.app.data.location

import com.dalvebex.app.data.network.dto.NearbyUserResponse

/** A device position in degrees. */
data class DeviceLocation(val lat: Double, val lng: Double)

/** Location services are switched off on the device. */
class LocationDisabledException(message: String) : Exception(message)

/** No position could be had, fresh or cached. */
class LocationUnavailableException(message: String) : Exception(message)

/** The last fetched nearby list and when it was fetched. */
data class CachedNearby(val users: List<NearbyUserResponse>, val fetchedAtMillis: Long)
