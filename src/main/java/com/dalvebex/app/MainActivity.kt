/*
 * Hosts the app's Compose UI and turns notification intents into navigation requests. Intents from
 * a fresh launch or onNewIntent become a NavRequest stored in navRequest. The composable tree
 * collects that flow and passes the current value to NearbyApp, which clears it through
 * onNavRequestHandled. Rendering checks AppUpdates.prompt first, then the onboarding flag, and only
 * then shows the main app, so a pending request waits in the flow until both gates pass.
 */
package com.dalvebex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import com.dalvebex.app.data.update.AppUpdates
import com.dalvebex.app.ui.onboarding.OnboardingScreen
import com.dalvebex.app.ui.theme.NearbyTheme
import com.dalvebex.app.ui.update.UpdateDialog
import com.dalvebex.app.ui.update.UpdateRequiredScreen
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /** A pending "open this chat / profile" request, fed in from a notification tap. */
    val navRequest = MutableStateFlow<NavRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handled only on a fresh start, because a recreated activity carries the same launch
        // intent and would otherwise queue the same request again.
        if (savedInstanceState == null) handleNotificationIntent(intent)
        setContent {
            NearbyTheme(false) {
                // Update gates: a required update takes over the whole screen,
                // an optional newer version shows a dialog over the app.
                val prompt by AppUpdates.prompt.collectAsState()
                when {
                    // The non-null assertion holds because required == true can only be true for a
                    // non-null prompt.
                    prompt?.required == true -> UpdateRequiredScreen(prompt!!)
                    else -> {
                        prompt?.let { UpdateDialog(it) }
                        // First-run onboarding, shown until it has been accepted.
                        var accepted by remember {
                            mutableStateOf(
                                getSharedPreferences("nearby_onboarding", Context.MODE_PRIVATE)
                                    .getBoolean("accepted_v1", false)
                            )
                        }
                        if (!accepted) {
                            // Declining closes the activity without saving anything, so onboarding
                            // appears again on the next launch.
                            OnboardingScreen(
                                onPrimaryClick = {
                                    getSharedPreferences("nearby_onboarding", Context.MODE_PRIVATE)
                                        .edit().putBoolean("accepted_v1", true).apply()
                                    accepted = true
                                },
                                onSecondaryClick = { finish() },
                            )
                        } else {
                            val req by navRequest.collectAsState()
                            // onNavRequestHandled sets navRequest to null, so NearbyApp gets no
                            // target until a new intent arrives.
                            NearbyApp(navRequest = req, onNavRequestHandled = { navRequest.value = null })
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNotificationIntent(intent)
    }

    fun handleNotificationIntent(intent: Intent?) {
        // A profile id parsed from the intent's data URI takes precedence over the extras.
        parse(intent?.data?.toString())?.let {
            navRequest.value = NavRequest.Profile(it.toLong())
            return
        }
        // With no parsed id and no extras, any pending request is left unchanged.
        val extras = intent?.extras ?: return
        // When both keys are present, chat wins over profile. A missing nickname becomes an empty
        // string. Extras with neither key set the request to null, which clears one that was
        // pending.
        val request = when {
            extras.containsKey("open_chat_peer") ->
                NavRequest.Chat(
                    extras.getLong("open_chat_peer"),
                    extras.getString("open_chat_nickname") ?: "",
                )
            extras.containsKey("open_profile") ->
                NavRequest.Profile(extras.getLong("open_profile"))
            else -> null
        }
        navRequest.value = request
    }
}
