/*
 * Thrown for a user whose account is gone: the server answered 410 for their profile.
 */
package com.dalvebex.app.data.profile

/** The account of [userId] was deleted. */
class UserDeletedException(val userId: Long) : Exception("user $userId deleted their account")
