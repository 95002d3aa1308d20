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
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dalvebex.app.AccountRepository
import com.dalvebex.app.MainActivity
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.TokenStore
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.RequestCodeRequest
import com.dalvebex.app.data.network.dto.UpdateProfileRequest
import com.dalvebex.app.data.profile.ProfileRepository
import com.dalvebex.app.errorText
import com.dalvebex.app.ui.chat.uploadAvatarImage
import java.util.Locale
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.nearbyapp.R

class MyProfileViewModel(
    private val tokenStore: TokenStore,
    internal val profileRepository: ProfileRepository,
    private val accountRepository: AccountRepository,
    internal val application: NearbyApplication,
) : ViewModel() {
    /**
     * Assigned in init because its start value needs the stored preferences. uiState must stay
     * declared after the init block so that it wraps the assigned flow.
     */
    private val _uiState: MutableStateFlow<MyProfileUiState>

    init {
        val prefs = tokenStore.prefs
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
     * message. isEmailError sends the message to emailError instead of errorMessage.
     */
    fun busy(
        errors: Map<Int, Int> = mapOf(400 to R.string.error_field_too_long),
        isEmailError: Boolean = false,
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            // Both error fields are cleared first, so a message from an earlier attempt never
            // outlives a new one.
            _uiState.update { it.copy(isBusy = true, errorMessage = null, emailError = null) }
            try {
                block()
                _uiState.update { it.copy(isBusy = false) }
            } catch (e: Exception) {
                val msg = errorText(application, e, errors)
                _uiState.update { s ->
                    if (isEmailError) s.copy(isBusy = false, emailError = msg) else s.copy(isBusy = false, errorMessage = msg)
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

    /** Loads the profile, friends and friend requests each time the Profile tab is shown. */
    fun observe() = refresh()

    fun mutateProfile(block: suspend () -> Unit) {
        val uid = tokenStore.userId ?: return
        busy {
            profileRepository.mutate(uid, block)
            // refresh only launches coroutines and returns, so busy turns false before the
            // reloaded data arrives.
            refresh()
        }
    }

    /**
     * Saves the edited profile (a field over the server's limit shows "too long"), then shows HOME
     * with a saved message.
     */
    fun save(form: ProfileForm) = mutateProfile {
        profileRepository.updateOwnProfile(
            UpdateProfileRequest(form.nickname, form.bio, form.phone, form.address, form.homepage),
        )
        page = SettingsPage.HOME
        _savedEvents.tryEmit(R.string.saved)
    }

    /** Makes the picked image the avatar (large and thumbnail WebP); a refused image shows "invalid". */
    fun uploadAvatar(uri: Uri) = busy(mapOf(400 to R.string.error_avatar_invalid)) { uploadAvatarImage(uri) }

    /** Accepts [userId]'s friend request, then reloads friends and requests. */
    fun acceptFriend(userId: Long) = busy {
        profileRepository.acceptFriend(userId)
        refresh()
    }

    /** Rejects [userId]'s friend request, then reloads friends and requests. */
    fun rejectFriend(userId: Long) = busy {
        profileRepository.rejectFriend(userId)
        refresh()
    }

    /** Mails a code to [email]; an address the server refuses shows "invalid email" at the field. */
    fun requestCode(email: String) = busy(mapOf(400 to R.string.error_invalid_email), true) {
        ApiClient.service.requestEmailCode(RequestCodeRequest(email.trim(), Locale.getDefault().toLanguageTag()))
    }

    /** Drops the message shown at the email field, e.g. once the user edits it. */
    fun clearEmailError() = _uiState.update { it.copy(emailError = null) }

    /** Shows [page]; the messages of the page left behind are dropped. */
    fun dismiss(page: SettingsPage) {
        this.page = page
        _uiState.update { it.copy(errorMessage = null, emailError = null) }
    }

    /** Deletes the account, then restarts MainActivity, which starts as on a new install. */
    fun deleteAccount() = busy {
        accountRepository.deleteAccount(application)
        restart()
    }

    /** Shows this user to people nearby ([visible]) or hides them: the opposite of stealth mode. */
    fun setVisible(visible: Boolean, onSuccess: () -> Unit = {}) = setStealthMode(!visible, onSuccess)

    /**
     * Stealth mode in the state changes only after the call returns without throwing, and
     * onSuccess runs only then.
     */
    fun setStealthMode(enabled: Boolean, onSuccess: () -> Unit) = busy {
        accountRepository.setStealthMode(enabled)
        _uiState.update { it.copy(stealthMode = enabled) }
        onSuccess()
    }

    /**
     * Binds [email] with the mailed [code], or recovers the account bound to it onto this install;
     * verifyCode runs this with the mode's error messages. HOME then shows the success message, and
     * a recovery restarts MainActivity, so every screen starts over under the recovered account.
     */
    suspend fun confirmEmail(mode: EmailMode, email: String, code: String) {
        when (mode) {
            EmailMode.BIND -> accountRepository.bindEmail(email, code)
            EmailMode.RECOVER -> accountRepository.recoverAccount(email, code)
        }
        _uiState.update {
            it.copy(
                boundEmail = tokenStore.prefs.getString("bound_email", null),
                emailVersion = it.emailVersion + 1,
            )
        }
        page = SettingsPage.HOME
        _savedEvents.tryEmit(if (mode == EmailMode.BIND) R.string.email_bound_success else R.string.account_recovered)
        refresh()
        if (mode == EmailMode.RECOVER) restart()
    }

    private fun restart() {
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // drops the existing back stack.
        application.startActivity(Intent(application, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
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
