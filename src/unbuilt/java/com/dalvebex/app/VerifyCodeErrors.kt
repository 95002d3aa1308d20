/*
 * Chooses which status codes map to which error strings for the given email mode, then runs
 * confirmEmail through busy with that map.
 */
package com.dalvebex.app

import com.dalvebex.app.ui.profile.EmailMode
import com.dalvebex.app.ui.profile.MyProfileViewModel
import net.nearbyapp.R

fun MyProfileViewModel.verifyCode(mode: EmailMode, token: String, password: String) {
    // Both modes treat 400 as an invalid code. Only sign-up maps 409, to "email taken".
    val errors = when (mode) {
        EmailMode.SignUp -> mapOf(400 to R.string.error_invalid_code, 409 to R.string.error_email_taken)
        // On log-in a 404 means there is no account, reported instead of "invalid code".
        EmailMode.LogIn -> mapOf(400 to R.string.error_invalid_code, 404 to R.string.error_no_account)
    }
    busy(errors, true) {
        confirmEmail(mode, token, password)
    }
}
