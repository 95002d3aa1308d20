/*
 * Immutable holder for five profile text fields, compared by value as a data class, and the form
 * filled from a loaded profile.
 */
package com.dalvebex.app.ui.profile

import com.dalvebex.app.data.network.dto.ProfileResponse

data class ProfileForm(
    val nickname: String,
    val bio: String,
    val phone: String,
    val address: String,
    val homepage: String,
)

/** The edit form filled from this profile; a field the profile lacks is empty. */
fun ProfileResponse.toForm(): ProfileForm =
    ProfileForm(nickname, bio.orEmpty(), phone.orEmpty(), address.orEmpty(), homepage.orEmpty())
