/*
 * Serializable latitude/longitude pair sent as a location report body.
 */
package com.dalvebex.app.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class LocationReportRequest(
    val lat: Double,
    val lng: Double
)
