/*
 * The client tag on every request and the required-update prompt a 426 raises.
 */
package com.dalvebex.app.data.network

import com.dalvebex.app.data.update.AppUpdates
import com.dalvebex.app.testing.TestBackend
import com.dalvebex.app.testing.resetAppUpdates
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class VersionInterceptorTest {
    @After
    fun reset() {
        TestBackend.server.minClientVersion = 0
        resetAppUpdates()
    }

    @Test
    fun aBuildBelowTheServersMinimumGetsTheRequiredUpdatePrompt() = runBlocking {
        ApiClient.plainService.challenge()
        assertNull(AppUpdates.prompt.value)

        TestBackend.server.minClientVersion = 33
        val refused = runCatching { ApiClient.plainService.challenge() }.exceptionOrNull()
        assertEquals(426, (refused as HttpException).code())
        assertTrue(AppUpdates.prompt.value!!.required)
    }
}
