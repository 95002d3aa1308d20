/*
 * Gets a Play Integrity token for registration and turns every failure into a short note rather
 * than an exception. integrityToken asks for a token bound to the caller's nonce and waits for at
 * most the timeout. It returns either the token or a note. selfCheck first fetches a challenge,
 * because the challenge's nonce binds the token and is echoed back as challengeToken. It then
 * posts the token and note to the integrity-check endpoint.
 */
package com.dalvebex.app.data.auth

import android.content.Context
import android.util.Log

import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityServiceException
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.IntegrityCheckRequest

import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Builds the client attestation that accompanies device registration.
 *
 * Every step fails open: a failure is reported as a diagnostic note instead of being thrown.
 */
object RegistrationProofs {
    private const val TAG = "RegistrationProof"
    /** Upper bound on waiting for the Play Integrity token. */
    private const val INTEGRITY_TIMEOUT_MS = 20_000L

    /**
     * Requests a Play Integrity token bound to [nonce].
     *
     * @return a [TokenResult] carrying either a token or a diagnostic note (which is sent to the
     * server alongside the failure).
     */
    suspend fun integrityToken(context: Context, nonce: String?): TokenResult {
        return try {
            val manager = IntegrityManagerFactory.create(context.applicationContext)
            val request = IntegrityTokenRequest.builder().setNonce(nonce).build()
            // The timeout cancels the pending await and yields null instead of throwing, so it is
            // caught by the null branch below, not by the catch blocks.
            val response =
                withTimeoutOrNull(INTEGRITY_TIMEOUT_MS) {
                    manager.requestIntegrityToken(request).await()
                }
            if (response == null) {
                // withTimeoutOrNull returns null on timeout; make that a reported outcome.
                TokenResult(token = null, note = "timeout")
            } else {
                TokenResult(token = response.token(), note = null)
            }
        } catch (e: IntegrityServiceException) {
            Log.w(TAG, "Play Integrity unavailable: ${e.statusCode}")
            // The Play status code is kept in the note so the server can tell failure kinds apart,
            // e.g. code 3 becomes "play-error-3".
            TokenResult(token = null, note = "play-error-${e.statusCode}")
        } catch (e: Exception) {
            Log.w(TAG, "Play Integrity failed", e)
            // Any other failure is reduced to its class name, e.g. a SecurityException is reported
            // as "SecurityException".
            TokenResult(token = null, note = e.javaClass.simpleName)
        }
    }

    /**
     * The note is set exactly when the token could not be obtained, so the server receives one or
     * the other.
     */
    class TokenResult(val token: String?, val note: String?)

    /**
     * Self-test: fetches a challenge, runs the attestation step and reports the outcome to the
     * server. See [com.dalvebex.app.data.network.dto.IntegrityCheckRequest].
     */
    suspend fun selfCheck(context: Context) {
        val challenge = ApiClient.plainService.challenge()
        val result =
            if (challenge.integrity) {
                integrityToken(context, challenge.nonce)
            } else {
                TokenResult(token = null, note = "server-no-keys")
            }
        /**
         * Unlike integrityToken, failures of the challenge fetch or this call are not caught and
         * propagate to the caller.
         */
        ApiClient.service.integrityCheck(
            IntegrityCheckRequest(
                challengeToken = challenge.nonce,
                integrityToken = result.token,
                note = result.note,
            )
        )
    }
}
