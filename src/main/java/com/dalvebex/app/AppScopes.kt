/*
 * The application's coroutine scope, published for code that has no NearbyApplication at hand.
 */
package com.dalvebex.app

import kotlinx.coroutines.CoroutineScope

/** Process-wide coroutine scope, set by NearbyApplication.onCreate. */
object AppScopes {
    lateinit var scope: CoroutineScope
}
