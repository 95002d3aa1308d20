/*
 * Immutable snapshot of the nearby screen: its user list plus loading, loading-more, end-reached,
 * error, permission and stealth flags.
 */
package com.dalvebex.app.ui.nearby

import com.dalvebex.app.data.network.dto.NearbyUser

data class NearbyUiState(
    val isLoading: Boolean,
    val users: List<NearbyUser>,
    val errorMessage: String?,
    val locationPermissionDenied: Boolean,
    val stealthMode: Boolean,
    val loadingMore: Boolean,
    val endReached: Boolean,
)
