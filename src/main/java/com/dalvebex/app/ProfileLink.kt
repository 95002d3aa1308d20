/*
 * The link to a user's profile that the profile QR code carries and a deep link or a scanned code
 * brings back: nearby://profile/<user id>.
 */
package com.dalvebex.app

private const val PROFILE_LINK = "nearby://profile/"

/** The link to [userId]'s profile, as the QR code shows it. */
fun profileLink(userId: Long): String = "$PROFILE_LINK$userId"

/** The user id a profile link names, or null when [contents] is not one (another code, no id). */
fun parse(contents: String?): Long? =
    contents?.trim()?.takeIf { it.startsWith(PROFILE_LINK, ignoreCase = true) }
        ?.substring(PROFILE_LINK.length)?.toLongOrNull()?.takeIf { it > 0 }
