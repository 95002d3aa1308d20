/*
 * Fixed addresses the app links to.
 */
package com.dalvebex.app

/** App-wide constants. */
object Constants {
    /** The privacy policy the onboarding links to. */
    const val PRIVACY_URL = "https://nearby.example/privacy"
}
