/*
 * Latitude and longitude, with an optional address, that can be turned into an OpenStreetMap link.
 */
package com.dalvebex.app.data.chat

import kotlinx.serialization.Serializable

/** Payload of a shared-location message; [webMapUrl] links the point on OpenStreetMap. */
@Serializable
data class SharedLocation(val lat: Double, val lng: Double, val address: String? = null) {
    /**
     * Puts a marker at the point and centres the map there at zoom 17.
     */
    fun webMapUrl(): String =
        "https://www.openstreetmap.org/?mlat=$lat&mlon=$lng#map=17/$lat/$lng"
}
