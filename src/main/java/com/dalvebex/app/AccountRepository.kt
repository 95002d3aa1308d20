/*
 * Account-level actions of the signed-in user: stealth mode, binding an email address, recovering
 * the account bound to an address on this install, and deleting the account with its local data.
 * Switching or deleting the account also forgets this install's nearby list and last report.
 */
package com.dalvebex.app

import android.content.Context
import com.dalvebex.app.data.chat.ChatRepository
import com.dalvebex.app.data.location.LocationRepository
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.DeleteAccountRequest
import com.dalvebex.app.data.network.dto.VerifyCodeRequest
import com.dalvebex.app.data.profile.ProfileRepository
import com.dalvebex.app.data.signal.SignalKeyManager

/** Stealth, email binding, recovery and deletion of the account. */
class AccountRepository(
    private val tokenStore: TokenStore,
    private val signalKeyManager: SignalKeyManager,
    private val chatRepository: ChatRepository,
    private val locationRepository: LocationRepository,
    private val profileRepository: ProfileRepository,
) {

    /**
     * Hides this user from nearby lists (the server marks them offline) or shows them again: the
     * next refresh then reports the position anew.
     */
    suspend fun setStealthMode(enabled: Boolean) {
        if (enabled) ApiClient.service.goOffline() else locationRepository.forgetLastReport()
        tokenStore.prefs.edit().putBoolean("stealth_mode", enabled).apply()
    }

    /** Binds [email] to this account with the code the server mailed to it. */
    suspend fun bindEmail(email: String, code: String) {
        val tokens = ApiClient.service.verifyEmailCode(VerifyCodeRequest(email, code))
        tokenStore.saveSession(tokens.userId, tokens.accessToken, tokens.refreshToken)
        tokenStore.prefs.edit().putString("bound_email", email).apply()
    }

    /**
     * Signs this install in to the account bound to [email]; the account takes this install's
     * secret, and the Signal keys are published again under it.
     */
    suspend fun recoverAccount(email: String, code: String) {
        val tokens = ApiClient.plainService.verifyEmailCode(
            VerifyCodeRequest(email, code, tokenStore.getOrCreateLocalSecret()),
        )
        chatRepository.stopListening()
        tokenStore.saveSession(tokens.userId, tokens.accessToken, tokens.refreshToken)
        tokenStore.prefs.edit().putString("bound_email", email).apply()
        signalKeyManager.resetForAccountSwitch()
        locationRepository.forgetAll()
        profileRepository.expire(tokens.userId)
    }

    /** Deletes the account on the server, then this install's session and local data. */
    suspend fun deleteAccount(context: Context) {
        ApiClient.service.deleteAccount(DeleteAccountRequest(confirm = "DELETE"))
        chatRepository.stopListening()
        tokenStore.prefs.edit().clear().commit()
        signalKeyManager.resetForAccountSwitch()
        locationRepository.forgetAll()
        context.databaseList().forEach { context.deleteDatabase(it) }
        context.filesDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
