/*
 * Immutable holder for five profile text fields, compared by value as a data class.
 */
package com.dalvebex.app.ui.profile

data class ProfileForm(
    val nickname: String,
    val bio: String,
    val phone: String,
    val address: String,
    val homepage: String,
)
