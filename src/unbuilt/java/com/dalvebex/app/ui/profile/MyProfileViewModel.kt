/*
 * Holds the state of the user's own profile and settings screens and runs their account actions.
 * The init block seeds one state flow from the cached profile and from stored stealth-mode and
 * bound-email preferences. refresh then fills in the profile, friends and friend requests in
 * separate coroutines. Every user action goes through busy, which sets the busy flag, clears old
 * errors and, on failure, turns the exception into a message. One-off success messages go out on
 * savedEvents as string resource ids.
 */
package com.dalvebex.app.ui.profile

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import coil3.memory.MemoryCacheService
import com.dalvebex.app.MainActivity
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.ProfileResponse
import com.dalvebex.app.data.profile.ProfileRepository
import com.dalvebex.app.errorText
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.nearbyapp.R
import retrofit2.Retrofit

class MyProfileViewModel(
    private val tokenStore: MemoryCacheService,
    private val profileRepository: ProfileRepository,
    private val accountRepository: Retrofit,
    private val application: NearbyApplication,
) : ViewModel() {
    /**
     * Assigned in init because its start value needs the stored preferences. uiState must stay
     * declared after the init block so that it wraps the assigned flow.
     */
    private val _uiState: MutableStateFlow<MyProfileUiState>

    init {
        val prefs = tokenStore.imageLoader as EncryptedSharedPreferences
        val uid = tokenStore.userId
        _uiState = MutableStateFlow(
            MyProfileUiState(
                uid?.let { profileRepository.cache[it]?.profile },
                emptyList(),
                emptyList(),
                prefs.getBoolean("stealth_mode", false),
                prefs.getString("bound_email", null),
                false,
                null,
                0,
                null,
                0,
            )
        )
    }

    val uiState: StateFlow<MyProfileUiState> = _uiState.asStateFlow()

    var page by mutableStateOf(SettingsPage.HOME)

    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy. With
     * no collector the event is dropped, since nothing is replayed.
     */
    private val _savedEvents = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    val savedEvents: SharedFlow<Int> = _savedEvents.asSharedFlow()

    /**
     * errors maps HTTP status codes to message ids; the default turns a 400 into a field-too-long
     * message. isEmailError sends the message to emailError instead of error.
     */
    fun busy(
        errors: Map<Int, Int> = mapOf(400 to R.string.error_field_too_long),
        isEmailError: Boolean = false,
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            // Both error fields are cleared first, so a message from an earlier attempt never
            // outlives a new one.
            _uiState.update { it.copy(busy = true, error = null, emailError = null) }
            try {
                block()
                _uiState.update { it.copy(busy = false) }
            } catch (e: Exception) {
                val msg = errorText(application, e, errors)
                _uiState.update { s ->
                    if (isEmailError) s.copy(busy = false, emailError = msg) else s.copy(busy = false, error = msg)
                }
            }
        }
    }

    fun refresh() {
        val uid = tokenStore.userId ?: return
        // Each load runs in its own coroutine and swallows its failure. One failed request leaves
        // its old value in place and does not stop the other two.
        fun load(block: suspend () -> Unit) {
            viewModelScope.launch { runCatching { block() } }
        }
        load {
            val p = profileRepository.getProfile(uid, forceRefresh = false)
            _uiState.update { it.copy(profile = p) }
        }
        load {
            val f = ApiClient.service.listFriends()
            _uiState.update { it.copy(friends = f) }
        }
        load {
            val r = ApiClient.service.listFriendRequests()
            _uiState.update { it.copy(friendRequests = r) }
        }
    }

    fun mutateProfile(block: ProfileResponse.() -> ProfileResponse) {
        val uid = tokenStore.userId ?: return
        busy {
            profileRepository.mutate(uid, block)
            // refresh only launches coroutines and returns, so busy turns false before the
            // reloaded data arrives.
            refresh()
        }
    }

    fun deleteAccount() = busy {
        accountRepository.deleteAccount(application)
    }

    /**
     * Stealth mode in the state changes only after the call returns without throwing, and
     * onSuccess runs only then.
     */
    fun setStealthMode(enabled: Boolean, onSuccess: () -> Unit) = busy {
        accountRepository.setStealthMode(enabled)
        _uiState.update { it.copy(stealthMode = enabled) }
        onSuccess()
    }

    fun verifyCode(mode: EmailMode, email: String, code: String) = busy(isEmailError = true) {
        when (mode) {
            EmailMode.BIND -> accountRepository.bindEmail(email, code)
            EmailMode.RECOVER -> {
                accountRepository.recoverAccount(email, code)
                // NEW_TASK is needed to start an activity from the application context, and
                // CLEAR_TASK drops the existing back stack. The return skips the state update,
                // event and refresh below.
                application.startActivity(Intent(application, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                return@busy
            }
        }
        _uiState.update {
            it.copy(
                boundEmail = (tokenStore.imageLoader as EncryptedSharedPreferences).getString("bound_email", null),
                emailVersion = it.emailVersion + 1,
            )
        }
        _savedEvents.tryEmit(if (mode == EmailMode.BIND) R.string.email_bound_success else R.string.account_recovered)
        refresh()
    }
    class Factory(private val application: NearbyApplication) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Every dependency comes from the application object, and the unchecked cast returns
            // this view model whatever class was requested.
            return MyProfileViewModel(application.tokenStore, application.profileRepository, application.accountRepository,
                application) as T
        }
    }
}
