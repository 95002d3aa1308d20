/*
 * Renders the app's update prompts in Compose: a dialog when an update is available and a
 * full-screen screen when one is required. Both offer an exit button that finishes the hosting
 * Activity, plus an update button built by rememberStartUpdate; the dialog can also be put off,
 * and the screen also opens the download page. The update action runs AppUpdates.start
 * in a coroutine and reacts to the UpdateStart result by dismissing, opening a URL or asking for
 * install-unknown-apps permission. Prompt.body builds the text both views show from a message
 * resource, an optional version line and the prompt's note.
 */
package com.dalvebex.app.ui.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.dalvebex.app.data.update.AppUpdates
import com.dalvebex.app.data.update.AppUpdates.Prompt
import com.dalvebex.app.data.update.UpdateStart
import com.dalvebex.app.ui.theme.NearbySpacing
import com.dalvebex.app.ui.video.ButtonLabel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

import net.nearbyapp.R

@Composable
fun UpdateDialog(updatePrompt: Prompt) {
  val startUpdate = rememberStartUpdate(updatePrompt, onDismiss = {})
  // The empty onDismissRequest means back presses and taps outside leave the dialog open, so the
  // user must choose exit or update.
  AlertDialog(
    onDismissRequest = {},
    title = { Text(stringResource(R.string.update_available_title)) },
    text = { Text(updatePrompt.body(R.string.update_available_body)) },
    dismissButton = {
      val context = LocalContext.current
      Row {
        // Later puts this version off: dismiss remembers it, so the dialog stays away for it.
        TextButton(onClick = { AppUpdates.dismiss() }) { ButtonLabel(9)(this) }
        TextButton(onClick = { (context as? Activity)?.finish() }) { Text(stringResource(R.string.app_exit)) }
      }
    },
    confirmButton = {
      TextButton(onClick = startUpdate) { ButtonLabel(8)(this) }
    },
  )
}

@Composable
fun UpdateRequiredScreen(updatePrompt: Prompt) {
  val context = LocalContext.current
  val startUpdate = rememberStartUpdate(updatePrompt)
  Surface(modifier = Modifier.fillMaxSize()) {
    Box(modifier = Modifier.fillMaxSize()) {
      Column(
        modifier = Modifier.align(Alignment.Center).padding(NearbySpacing.panel),
        verticalArrangement = Arrangement.spacedBy(NearbySpacing.small),
      ) {
        Text(stringResource(R.string.update_required_title), style = MaterialTheme.typography.headlineSmall)
        Text(updatePrompt.body(R.string.update_message))
        Button(onClick = startUpdate, modifier = Modifier.fillMaxWidth()) { ButtonLabel(10)(this) }
        // The download page itself, also for Play installs; a context that is not an Activity does nothing.
        OutlinedButton(
          onClick = { (context as? Activity)?.let { AppUpdates.openUrl(it, updatePrompt.url) } },
          modifier = Modifier.fillMaxWidth(),
        ) { ButtonLabel(11)(this) }
      }
      // Sits at the bottom, apart from the centred column; if the context is not an Activity the
      // tap does nothing.
      TextButton(
        onClick = { (context as? Activity)?.finish() },
        modifier = Modifier.align(Alignment.BottomCenter).padding(NearbySpacing.panel),
      ) {
        Text(stringResource(R.string.app_exit))
      }
    }
  }
}

/** Joins the message, the latest version line and the release note into paragraphs. */
@Composable
private fun Prompt.body(messageRes: Int): String {
  // A blank versionName gives null, and filterNotNull then drops it along with a null note.
  // Example: versionName "2.1" and note "Fixes" give three paragraphs split by blank lines;
  // versionName "" and no note give only the message.
  val version =
    versionName
      .takeIf { it.isNotBlank() }
      ?.let { stringResource(R.string.update_latest_version, it) }
  return listOf(stringResource(messageRes), version, note)
    .filterNotNull()
    .joinToString("\n\n")
}

@Composable
private fun rememberStartUpdate(updatePrompt: Prompt, onDismiss: () -> Unit = {}): () -> Unit {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val installPermissionLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
  // Keyed on every captured value, so a changed activity, scope, prompt or callback yields a new
  // lambda instead of a stale one.
  return remember(context, scope, installPermissionLauncher, updatePrompt, onDismiss) {
    {
      val activity = context as? Activity
      // Without an Activity the click does nothing, since AppUpdates.start and startActivity both
      // need one.
      if (activity != null) {
        scope.launch {
          // Any exception from AppUpdates.start or from starting an activity falls through to
          // onFailure below.
          runCatching {
            when (val result = AppUpdates.start(activity, updatePrompt)) {
              UpdateStart.None -> Unit
              is UpdateStart.Download -> onDismiss()
              is UpdateStart.Install -> onDismiss()
              is UpdateStart.OpenUrl -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.url)))
              UpdateStart.RequestPackageInstallPermission -> {
                // The result callback is empty, so granting the permission does not resume the
                // update; the user has to tap update again.
                installPermissionLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
                onDismiss()
              }
            }
          }.onFailure {
            // A start cancelled with the prompt's scope is not a failure and gets no fallback.
            if (it is CancellationException) throw it
            // Falls back to viewing installUrl when the prompt has one; otherwise only onDismiss
            // runs.
            updatePrompt.installUrl?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            onDismiss()
          }
        }
      }
    }
  }
}
