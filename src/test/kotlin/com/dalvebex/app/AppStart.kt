/*
 * Starts the program as Android would and saves what the screen shows: the replacement server and
 * the host's start-up part come from TestNearbyApplication, a few other accounts report positions
 * near the device's fix, then MainActivity launches. It writes target/screenshots/onboarding.png
 * for the first launch and target/screenshots/nearby.png after onboarding is accepted. Run it with
 * `./build.sh test -Dtest=AppStart` (Surefire's default run leaves it out by its name).
 */
package com.dalvebex.app

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.testing.TestPeer
import java.io.File
import net.nearbyapp.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()

    private fun screenshot(name: String) {
        val out = File("target/screenshots").apply { mkdirs() }.resolve("$name.png")
        out.outputStream().use {
            compose.onNode(isRoot()).captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("AppStart: wrote ${out.absolutePath}")
    }

    @Test
    fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.5200; longitude = 13.4050; time = System.currentTimeMillis()
            })
        }
        listOf("Anna" to 0.004, "Ben" to 0.011, "Chris" to 0.023).forEach { (name, offset) ->
            TestPeer(TestBackend.server.url).register().setNickname(name).reportLocation(52.5200 + offset, 13.4050)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            screenshot("onboarding")
            compose.onNodeWithText(app.getString(R.string.onboarding_primary)).performScrollTo().performClick()
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("Chris")).fetchSemanticsNodes().isNotEmpty() }
            screenshot("nearby")
        }
    }
}
