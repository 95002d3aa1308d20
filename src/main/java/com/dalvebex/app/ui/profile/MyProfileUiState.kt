/*
 * Holds the own-profile screen: the nullable profile, friends, friend requests, stealth and email
 * settings, busy and error state, and code cooldown.
 */
package com.dalvebex.app.ui.profile

import com.dalvebex.app.data.network.dto.FriendSummary
import com.dalvebex.app.data.network.dto.ProfileResponse

/**
 * Only accountVersion has a default of 0, so callers may omit it.
 */
data class MyProfileUiState(
    val profile: ProfileResponse?,
    val friends: List<FriendSummary>,
    val friendRequests: List<FriendSummary>,
    val stealthMode: Boolean,
    val boundEmail: String?,
    val isBusy: Boolean,
    val errorMessage: String?,
    val codeCooldownSeconds: Int,
    /** 绑定邮箱的校验错误。 */
    val emailError: String?,
    val emailVersion: Int,
    val accountVersion: Int = 0,
)
