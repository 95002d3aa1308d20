/*
 * Immutable snapshot of the nearby screen: its user list plus loading, loading-more, end-reached,
 * error, permission and stealth flags.
 */
package com.dalvebex.app.ui.nearby

import com.dalvebex.app.data.network.dto.NearbyUserResponse

data class NearbyUiState(
    val isLoading: Boolean,
    val users: List<NearbyUserResponse>,
    val error: String?,
    val needsLocationPermission: Boolean,
    val stealthHidden: Boolean,
    val loadingMore: Boolean,
    val endReached: Boolean,
)
