/*
 * Signs this install in. With no stored session it fetches a challenge, gets a Play Integrity
 * token bound to its nonce (failing open with a note), solves the proof of work, and
 * signs in anonymously with the user id (if any) and local secret; the returned session is stored.
 */
package com.dalvebex.app.data.auth

import android.content.Context
import com.dalvebex.app.TokenStore
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.AnonymousAuthRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Registration and anonymous sign-in. */
class AuthRepository(private val context: Context, private val tokenStore: TokenStore) {

    /** Makes sure a session is stored; does nothing when one already is. */
    suspend fun ensureAuthenticated() {
        if (tokenStore.hasSession()) return
        val challenge = ApiClient.plainService.challenge()
        val integrity = RegistrationProofs.integrityToken(context, challenge.nonce)
        val pow = withContext(Dispatchers.Default) { solvePow(challenge.powBits, challenge.nonce) }
        val proof = RegistrationProof(challenge.nonce, integrity.token, pow, integrity.note)
        val tokens = ApiClient.plainService.anonymousAuth(
            AnonymousAuthRequest(
                tokenStore.userId,
                tokenStore.getOrCreateLocalSecret(),
                proof.challenge,
                proof.integrityToken,
                proof.pow,
                proof.clientNote,
            ),
        )
        tokenStore.saveSession(tokens.userId, tokens.accessToken, tokens.refreshToken)
    }
}
