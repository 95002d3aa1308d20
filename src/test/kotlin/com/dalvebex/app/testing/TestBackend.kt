/*
 * The replacement server the app talks to in tests, started once per test JVM on the address
 * BuildConfig.INDEXER_BASE_URL names.
 */
package com.dalvebex.app.testing

import com.dalvebex.server.NearbyServer
import java.net.URI
import net.nearbyapp.BuildConfig

/** Holds the running replacement server. */
object TestBackend {
    /** Low proof-of-work difficulty keeps registration quick. */
    val server: NearbyServer by lazy {
        NearbyServer(port = URI(BuildConfig.INDEXER_BASE_URL).port, powBits = 6).apply { start() }
    }
}
