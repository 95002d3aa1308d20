/*
 * Chooses which status codes map to which error strings for the given email mode, then runs
 * confirmEmail through busy with that map.
 */
package com.dalvebex.app

import com.dalvebex.app.ui.profile.EmailMode
import com.dalvebex.app.ui.profile.MyProfileViewModel
import net.nearbyapp.R

/** Binds or recovers with [email] and [code]; a refusal shows its message at the email field. */
fun MyProfileViewModel.verifyCode(mode: EmailMode, email: String, code: String) {
    // Both modes treat 400 as an invalid code. Only binding maps 409, to "email taken".
    val errors = when (mode) {
        EmailMode.BIND -> mapOf(400 to R.string.error_invalid_code, 409 to R.string.error_email_taken)
        // On recovery a 404 means there is no account, reported instead of "invalid code".
        EmailMode.RECOVER -> mapOf(400 to R.string.error_invalid_code, 404 to R.string.error_no_account)
    }
    busy(errors, true) {
        confirmEmail(mode, email, code)
    }
}
