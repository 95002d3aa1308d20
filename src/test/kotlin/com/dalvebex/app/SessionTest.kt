/*
 * Registration, the signed-in session and its renewal against the replacement server, and the
 * error texts shown for failed requests.
 */
package com.dalvebex.app

import androidx.test.core.app.ApplicationProvider
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.network.ApiClient
import java.io.IOException
import kotlinx.coroutines.runBlocking
import net.nearbyapp.R
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/**
 * Under Robolectric each test gets a new test application, which starts the replacement server
 * before the app's own startup, so every request below reaches that server.
 */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = ApplicationProvider.getApplicationContext<NearbyApplication>()
    private val tokens = app.tokenStore

    /**
     * Builds a new AuthRepository on every call over the same token store, so a second call can
     * find the earlier session only through what the store kept.
     */
    private fun signIn() = runBlocking { AuthRepository(app, tokens).ensureAuthenticated() }

    @Test
    fun firstRegistrationStoresASessionAndASecondCallKeepsIt() {
        // The store must start without a session; otherwise the test would only show that an older
        // session survives.
        assertTrue(!tokens.hasSession())
        signIn()
        val userId = tokens.userId!!
        val access = tokens.accessToken
        // A second sign-in must reuse the stored session, keeping the same user id and the same
        // access token rather than registering again.
        signIn()
        assertEquals(userId, tokens.getUserId())
        assertEquals(access, tokens.accessToken)
    }

    @Test
    fun signedRequestsReachEndpointsThatNeedTheSession() = runBlocking {
        signIn()
        val me = tokens.userId!!
        assertEquals(me, ApiClient.service.getProfile(me).userId)
        // plainService sends the same request without the session; if it succeeded,
        // exceptionOrNull would be null and the cast below would throw.
        val unsigned = runCatching { ApiClient.plainService.getProfile(me) }.exceptionOrNull()
        assertEquals(401, (unsigned as HttpException).code())
    }

    @Test
    fun renewSessionRefreshesAnExpiredTokenAndElseSignsInAgain() = runBlocking {
        signIn()
        val me = tokens.userId!!
        // Stores a token the server never issued, so the following request has to be renewed.
        tokens.setAccessToken("expired")
        val refreshed = ApiClient.renewSession("expired")
        assertNotEquals("expired", refreshed)
        assertEquals(me, ApiClient.service.getProfile(me).userId)

        // Removes the refresh token with a synchronous commit so that renewSession cannot refresh
        // and must sign in again; the key has to match the one the token store reads.
        tokens.prefs.edit().remove("refresh_token").commit()
        tokens.setAccessToken("expired-again")
        val signedIn = ApiClient.renewSession("expired-again")
        assertNotNull(signedIn)
        // Signing in again keeps the same user id, so renewal returns to the existing account
        // instead of making a new one.
        assertEquals(me, tokens.userId)
        assertEquals(me, ApiClient.service.getProfile(me).userId)
    }

    @Test
    fun errorTextMapsStatusCodesAndFailureKinds() {
        fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))
        val map = mapOf(403 to R.string.error_app_verification)
        assertEquals(app.getString(R.string.error_app_verification), errorText(app, http(403), map))
        // 429 is not in the map yet gets its own text, so errorText handles that status without
        // the map.
        assertEquals(app.getString(R.string.error_too_many), errorText(app, http(429), map))
        assertEquals(app.getString(R.string.error_network), errorText(app, IOException("down"), map))
        // 500 is neither in the map nor handled on its own, so it falls back to the generic text;
        // this line also uses the app.errorText receiver form.
        assertEquals(app.getString(R.string.error_generic), app.errorText(http(500), map))
    }
}
