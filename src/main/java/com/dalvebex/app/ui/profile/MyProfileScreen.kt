/*
 * The Profile tab: one settings page at a time. HOME shows the user with edit and QR buttons and
 * the settings rows (friends, videos, stealth switch, email, recovery, account deletion behind a
 * confirmation); EDIT the profile form and avatar picker; FRIENDS the requests and friends;
 * MY_VIDEOS the videos slot; BIND_EMAIL and RECOVER the email and code form; MY_QR the QR code of
 * the profile link. Every other page has a back arrow to HOME, and each saved event shows a
 * SavedToast for a moment.
 */
package com.dalvebex.app.ui.profile

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.QrCode2
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvebex.app.MainActivityLambda19
import com.dalvebex.app.MainActivityLaunchAction
import com.dalvebex.app.ui.chat.ChatListItemContent
import com.dalvebex.app.ui.chat.friendItems
import com.dalvebex.app.data.chat.ProfileFormFillWork
import com.dalvebex.app.data.network.dto.FriendSummary
import com.dalvebex.app.profileLink
import com.dalvebex.app.ui.theme.Avatar
import com.dalvebex.app.ui.theme.avatarLabel
import com.dalvebex.app.ui.video.ButtonLabel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import net.nearbyapp.R

/** The callbacks of [MyProfileScreen]. */
data class MyProfileActions(
    val onSave: (ProfileForm) -> Unit,
    val onUploadAvatar: (Uri) -> Unit,
    /** Gets the new visibility: true shows the user nearby again (stealth off). */
    val onVisibilityChange: (Boolean) -> Unit,
    val onAcceptFriend: (Long) -> Unit,
    val onRejectFriend: (Long) -> Unit,
    val onMessage: (Long) -> Unit,
    val onRequestEmailCode: (String) -> Unit,
    val onVerifyEmailCode: (EmailMode, String, String) -> Unit,
    val onClearEmailError: () -> Unit,
    val onDeleteAccount: () -> Unit,
)

/**
 * The Profile tab on [page] for [state]; [onNavigate] opens another page, [savedEvents] gives the
 * string ids of success messages, [videos] fills MY_VIDEOS and [videoCount] is its count on HOME.
 */
@Composable
fun MyProfileScreen(
    state: MyProfileUiState,
    savedEvents: Flow<Int>,
    page: SettingsPage,
    onNavigate: (SettingsPage) -> Unit,
    actions: MyProfileActions,
    videos: @Composable () -> Unit,
    videoCount: Int,
) {
    var saved by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(savedEvents) {
        savedEvents.collectLatest { saved = it; delay(1_500); saved = null }
    }
    if (page != SettingsPage.HOME) BackHandler { onNavigate(SettingsPage.HOME) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            if (page != SettingsPage.HOME) PageBar(page, onNavigate)
            if (state.isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.errorMessage?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            when (page) {
                SettingsPage.HOME -> HomePage(state, onNavigate, actions, videoCount)
                SettingsPage.EDIT -> EditPage(state, actions)
                SettingsPage.FRIENDS -> FriendsPage(state, actions)
                SettingsPage.MY_VIDEOS -> videos()
                SettingsPage.BIND_EMAIL -> EmailPage(EmailMode.BIND, state, actions)
                SettingsPage.RECOVER -> EmailPage(EmailMode.RECOVER, state, actions)
                SettingsPage.MY_QR -> QrPage(state)
            }
        }
        saved?.let { Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp)) { SavedToast(it) } }
    }
}

/** The back arrow and title of a page other than HOME. */
@Composable
private fun PageBar(page: SettingsPage, onNavigate: (SettingsPage) -> Unit) {
    val title = when (page) {
        SettingsPage.EDIT -> R.string.edit_profile
        SettingsPage.FRIENDS -> R.string.settings_friends
        SettingsPage.MY_VIDEOS -> R.string.settings_moments
        SettingsPage.BIND_EMAIL -> R.string.settings_bind_email
        SettingsPage.RECOVER -> R.string.recover_account
        else -> R.string.my_qr_title
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton({ onNavigate(SettingsPage.HOME) }) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back))
        }
        Text(stringResource(title), style = MaterialTheme.typography.titleLarge)
    }
}

/** The user with edit and QR buttons, then the settings rows. */
@Composable
private fun HomePage(state: MyProfileUiState, onNavigate: (SettingsPage) -> Unit, actions: MyProfileActions, videoCount: Int) {
    var confirmDelete by remember { mutableStateOf(false) }
    val profile = state.profile
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            val name = profile?.let { it.nickname.avatarLabel(it.userId) }.orEmpty()
            Avatar(name, profile?.userId ?: 0L, size = 64, thumbUrl = profile?.avatarThumbUrl ?: profile?.avatarUrl)
            Column(Modifier.weight(1f).padding(start = 16.dp)) {
                Text(name, style = MaterialTheme.typography.titleLarge)
                profile?.bio?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
            IconButton({ onNavigate(SettingsPage.MY_QR) }) { Icon(Icons.Rounded.QrCode2, stringResource(R.string.my_qr_title)) }
        }
        OutlinedButton({ onNavigate(SettingsPage.EDIT) }, Modifier.padding(horizontal = 16.dp)) { ButtonLabel(1)(this) }
        SettingsRow(
            Icons.Rounded.People, Color(0xFF2196F3), stringResource(R.string.settings_friends),
            stringResource(R.string.settings_friends_desc), { onNavigate(SettingsPage.FRIENDS) },
        ) {
            if (state.friendRequests.isNotEmpty()) {
                Text(state.friendRequests.size.toString(), color = MaterialTheme.colorScheme.primary)
            }
        }
        SettingsRow(
            Icons.Rounded.VideoLibrary, Color(0xFFE91E63), stringResource(R.string.settings_moments),
            stringResource(R.string.settings_moments_desc, videoCount, 9), { onNavigate(SettingsPage.MY_VIDEOS) },
        )
        // The row hands on the new visibility, which is the current stealth flag; busy rows wait.
        SettingsRow(
            Icons.Rounded.VisibilityOff, Color(0xFF607D8B), stringResource(R.string.stealth_title),
            stringResource(R.string.stealth_desc), if (state.isBusy) null else ({ actions.onVisibilityChange(state.stealthMode) }),
        ) { Switch(checked = state.stealthMode, onCheckedChange = null) }
        SettingsRow(
            Icons.Rounded.Email, Color(0xFFFF9800), stringResource(R.string.settings_bind_email),
            state.boundEmail?.let { stringResource(R.string.email_bound, it) } ?: stringResource(R.string.email_bind_desc),
            { onNavigate(SettingsPage.BIND_EMAIL) },
        )
        SettingsRow(
            Icons.Rounded.Restore, Color(0xFF4CAF50), stringResource(R.string.recover_account),
            stringResource(R.string.settings_recover_desc), { onNavigate(SettingsPage.RECOVER) },
        )
        SettingsRow(
            Icons.Rounded.DeleteForever, MaterialTheme.colorScheme.error, stringResource(R.string.delete_account),
            null, if (state.isBusy) null else ({ confirmDelete = true }),
        )
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.delete_account_title)) },
            text = { Text(stringResource(R.string.delete_account_message)) },
            confirmButton = {
                TextButton({ confirmDelete = false; actions.onDeleteAccount() }) {
                    Text(stringResource(R.string.chat_delete), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton({ confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** The profile form, filled once the profile is loaded, with the avatar picker and save. */
@Composable
private fun EditPage(state: MyProfileUiState, actions: MyProfileActions) {
    val form = remember { mutableStateOf(ProfileForm("", "", "", "", "")) }
    LaunchedEffect(state.profile == null) { ProfileFormFillWork(state, form).invoke(this) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(actions.onUploadAvatar)
    }
    @Suppress("UNCHECKED_CAST")
    val pickImage = MainActivityLaunchAction(pick as ManagedActivityResultLauncher<Any?, *>, 1)
    val f = form.value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val profile = state.profile
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(
                f.nickname.avatarLabel(profile?.userId ?: 0L), profile?.userId ?: 0L, size = 72,
                thumbUrl = profile?.avatarThumbUrl ?: profile?.avatarUrl,
            )
            TextButton(pickImage) {
                Text(stringResource(R.string.choose_from_album))
            }
        }
        FormField(form, R.string.field_nickname, f.nickname, edit = 9)
        FormField(form, R.string.field_bio, f.bio, edit = 10)
        FormField(form, R.string.field_phone, f.phone, KeyboardType.Phone, edit = 11)
        FormField(form, R.string.field_address, f.address, edit = 12)
        FormField(form, R.string.field_homepage, f.homepage, KeyboardType.Uri, edit = 13)
        Button({ actions.onSave(form.value) }, enabled = !state.isBusy) { Text(stringResource(R.string.save)) }
    }
}

/** One text field of the profile form; [edit] is the MainActivityLambda19 id that puts the new text in its field. */
@Composable
private fun FormField(
    form: MutableState<ProfileForm>,
    label: Int,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    edit: Byte,
) {
    @Suppress("UNCHECKED_CAST")
    val update = remember(form, edit) { MainActivityLambda19(form as MutableState<Any?>, edit) }
    OutlinedTextField(
        value, { update(it) }, Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    )
}

/** Friend requests (when there are any) with accept and reject, then the friends; a tap on one messages them. */
@Composable
private fun FriendsPage(state: MyProfileUiState, actions: MyProfileActions) {
    LazyColumn(Modifier.fillMaxSize()) {
        if (state.friendRequests.isNotEmpty()) {
            item { Header(R.string.channel_friend_requests) }
            val respond = { r: FriendSummary, accept: Boolean ->
                if (accept) actions.onAcceptFriend(r.userId) else actions.onRejectFriend(r.userId)
            }
            items(state.friendRequests.size, key = { "request-${state.friendRequests[it].userId}" }) { index ->
                ChatListItemContent(state.friendRequests, state, respond, 1)(this, index)
            }
        }
        item { Header(R.string.settings_friends) }
        if (state.friends.isEmpty()) {
            item { Text(stringResource(R.string.settings_friends_desc), Modifier.padding(16.dp)) }
        }
        friendItems(state.friends) { actions.onMessage(it.userId) }
    }
}

@Composable
private fun Header(title: Int) {
    Text(stringResource(title), Modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

/**
 * The email and code form of [mode]: editing the address drops its error, the code keeps only
 * digits, and the button binds or recovers.
 */
@Composable
private fun EmailPage(mode: EmailMode, state: MyProfileUiState, actions: MyProfileActions) {
    var email by rememberSaveable(mode) { mutableStateOf("") }
    var code by rememberSaveable(mode) { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            email, { email = it.take(100); actions.onClearEmailError() }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.email_hint)) },
            isError = state.emailError != null,
            supportingText = state.emailError?.let { { Text(it) } },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                code, { code = it.filter(Char::isDigit) }, Modifier.weight(1f),
                label = { Text(stringResource(R.string.code_hint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedButton({ actions.onRequestEmailCode(email) }, Modifier.padding(start = 8.dp), enabled = !state.isBusy && email.isNotBlank()) {
                Text(stringResource(R.string.send_code))
            }
        }
        Button({ actions.onVerifyEmailCode(mode, email, code) }, enabled = !state.isBusy && email.isNotBlank() && code.isNotEmpty()) {
            Text(stringResource(if (mode == EmailMode.BIND) R.string.bind else R.string.recover))
        }
    }
}

/** The QR code of the user's profile link, with their name. */
@Composable
private fun QrPage(state: MyProfileUiState) {
    val profile = state.profile ?: return
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        QrCode(profileLink(profile.userId), Modifier.fillMaxWidth(0.8f))
        Text(profile.nickname.avatarLabel(profile.userId), Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium)
    }
}
