/*
 * The application Robolectric starts for each test: it finds this class by its name beside
 * NearbyApplication. It does the host's part of starting the app before the app's own onCreate:
 * the Android Keystore stand-in, androidx.startup's provider (which Robolectric skips), and the
 * replacement server at the address BuildConfig names.
 */
package com.dalvebex.app

import androidx.startup.InitializationProvider
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.stubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.Robolectric

class TestNearbyApplication : NearbyApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        TestBackend.server
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
