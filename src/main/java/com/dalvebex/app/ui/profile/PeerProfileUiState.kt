/*
 * Holds a peer's nullable profile plus loading, acting and error state.
 */
package com.dalvebex.app.ui.profile

import com.dalvebex.app.data.network.dto.ProfileResponse

data class PeerProfileUiState(
    val profile: ProfileResponse?,
    val isLoading: Boolean,
    val isActing: Boolean,
    val errorMessage: String?,
) {
    /** The name to show for the peer: the nickname, or the id when it is blank; null until loaded. */
    val nickname: String? get() = profile?.run { nickname.ifBlank { userId.toString() } }
}
