/*
 * Holds the process-wide networking pieces: a lenient JSON converter, a logging interceptor, a
 * version-tagging interceptor, a long-timeout upload client, and lateinit slots for the token
 * store and two services that must be assigned before renewSession runs. renewSession recovers an
 * access token in three steps: it reuses a token another caller already stored, else trades the
 * refresh token, else signs in anonymously again with the stored user id and local secret.
 * @Synchronized serializes these calls on the object's monitor, so concurrent failures trigger one
 * renewal.
 */
package com.dalvebex.app.data.network

import com.dalvebex.app.TokenStore
import com.dalvebex.app.data.network.dto.AnonymousAuthRequest
import com.dalvebex.app.data.network.dto.RefreshRequest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Holds the shared API services and token store, and renews the session when an access token is
 * rejected.
 */
object ApiClient {

  /**
   * ignoreUnknownKeys lets responses carry fields the DTOs lack without failing to decode.
   */
  private val json = Json { ignoreUnknownKeys = true }

  /**
   * Reading this or either service before assignment throws UninitializedPropertyAccessException.
   */
  lateinit var tokenStore: TokenStore

  lateinit var service: ApiService

  /** Client used to refresh and re-create sessions. */
  lateinit var plainService: ApiService

  /** Dedicated client for large media uploads. */
  val uploadClient: okhttp3.OkHttpClient by lazy {
    // Built on first access only; 120-second read and write timeouts allow long transfers.
    okhttp3.OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(120, TimeUnit.SECONDS)
      .writeTimeout(120, TimeUnit.SECONDS)
      .connectionPool(okhttp3.ConnectionPool(5, 5, TimeUnit.MINUTES))
      .build()
  }

  val jsonConverter = json.asConverterFactory("application/json".toMediaType())

  val logging: HttpLoggingInterceptor = HttpLoggingInterceptor()

  /** Tags every request with the client build and reports when the server requires an upgrade. */
  val versionInterceptor = VersionInterceptor()

  /**
   * Single-flight token recovery. Returns a usable access token, or null if the session is
   * unrecoverable.
   */
  @Synchronized
  fun renewSession(failingToken: String?): String? {
    // Both token lookups read the prefs directly under the same keys the store writes.
    val current = tokenStore.prefs.getString("access_token", null)
    // A stored token that differs from the failing one means another caller already renewed it, so
    // no network call is made.
    if (current != null && current != failingToken) return current

    // runBlocking blocks the calling thread; any exception from refresh becomes null and falls
    // through to anonymous sign-in.
    tokenStore.prefs.getString("refresh_token", null)?.let { refresh ->
      runCatching { runBlocking { plainService.refresh(RefreshRequest(refresh)) } }
        .getOrNull()
        ?.let { tokens ->
          tokenStore.setAccessToken(tokens.accessToken)
          // Only the access token is replaced here; the stored refresh token is kept.
          return tokens.accessToken
        }
    }

    // No usable refresh token: sign in again anonymously with the stored user id.
    val userId = tokenStore.getUserId() ?: return null
    val reauth =
      runCatching {
        runBlocking {
          plainService.anonymousAuth(
            AnonymousAuthRequest(userId, tokenStore.getOrCreateLocalSecret()),
          )
        }
      }
        .getOrNull()
        ?: return null
    // Anonymous sign-in returns a full pair, so both tokens are overwritten.
    tokenStore.setAccessToken(reauth.accessToken)
    tokenStore.prefs.edit().putString("refresh_token", reauth.refreshToken).apply()
    return reauth.accessToken
  }
}
