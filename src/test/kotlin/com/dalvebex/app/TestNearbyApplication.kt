/*
 * The application Robolectric starts for each test: it finds this class by its name beside
 * NearbyApplication. It does the host's part of starting the app before the app's own onCreate:
 * the Android Keystore stand-in, androidx.startup's provider (which Robolectric skips), and the
 * replacement server at the address BuildConfig names. Robolectric runs every test in one process,
 * so the process-wide androidx.startup and ProcessLifecycleOwner singletons are first made fresh,
 * as a new process would have them.
 */
package com.dalvebex.app

import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.stubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.Robolectric

class TestNearbyApplication : NearbyApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        TestBackend.server
        freshProcessSingletons()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }

    private fun freshProcessSingletons() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val owner = ProcessLifecycleOwner.get()
        fun set(name: String, value: Any) =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        set("registry", LifecycleRegistry(owner))
        set("startedCounter", 0)
        set("resumedCounter", 0)
        set("pauseSent", true)
        set("stopSent", true)
    }
}
