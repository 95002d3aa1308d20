/*
 * The conversation's attachment and viewing surfaces: the picker sheet (camera with a permission
 * hint, album, send location) and its option rows, a full-screen viewer for a photo, and the
 * dialog that opens a shared location in an app that handles geo: links or in the web map.
 */
package com.dalvebex.app.ui.chat

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.dalvebex.app.MainActivityLaunchAction
import com.dalvebex.app.data.chat.SharedLocation
import com.dalvebex.app.ui.video.UriCallbackLambda
import com.dalvebex.app.ui.video.VideoSectionBooleanHandler
import com.dalvebex.app.ui.video.VideoSectionCaptureAction
import com.dalvebex.app.ui.video.VideoSectionResultHandler
import net.nearbyapp.R

/**
 * Bottom sheet for attaching to a message. The camera asks for its permission first and, when it
 * is refused, shows [CameraPermissionHint]; a taken photo or an album pick goes to [onImagePicked].
 * The sheet stays open until the caller closes it, so results arrive while it is composed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImagePickerSheet(onDismiss: () -> Unit, onImagePicked: (Uri) -> Unit, onSendLocation: () -> Unit) {
    val context = LocalContext.current
    val pendingPhoto = remember { mutableStateOf<Any?>(null) }
    val showPermissionHint = remember { mutableStateOf(false) }
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { VideoSectionResultHandler(onImagePicked, {}, pendingPhoto, 1).invoke(it) }
    val takePhoto = { VideoSectionCaptureAction(context, takePicture, pendingPhoto, 1).invoke(); Unit }
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { VideoSectionBooleanHandler({ showPermissionHint.value = false; takePhoto() }, { showPermissionHint.value = true }, 0).invoke(it) }
    val album = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
        UriCallbackLambda(onImagePicked, {}, 0),
    )
    @Suppress("UNCHECKED_CAST")
    val askCamera = MainActivityLaunchAction(cameraPermission as ManagedActivityResultLauncher<Any?, *>, 2)
    @Suppress("UNCHECKED_CAST")
    val pickImage = MainActivityLaunchAction(album as ManagedActivityResultLauncher<Any?, *>, 1)
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
            PickerOption(Icons.Filled.PhotoCamera, stringResource(R.string.camera)) {
                if (context.hasCameraPermission()) takePhoto() else askCamera()
            }
            PickerOption(Icons.Filled.PhotoLibrary, stringResource(R.string.choose_from_album), pickImage)
            PickerOption(Icons.Filled.LocationOn, stringResource(R.string.send_location), onSendLocation)
            if (showPermissionHint.value) CameraPermissionHint(askCamera)
        }
    }
}

private fun Context.hasCameraPermission() =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/** One row of a picker sheet: [icon] and [label]; a tap calls [onClick]. */
@Composable
fun PickerOption(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null)
        Text(label, Modifier.padding(start = 16.dp))
    }
}

/** Says the camera needs its permission, with a button that asks again ([onRequest]). */
@Composable
fun CameraPermissionHint(onRequest: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(R.string.camera_permission_needed),
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TextButton(onClick = onRequest) { Text(stringResource(R.string.camera_permission_allow)) }
    }
}

/** Shows the photo [bytes] full screen on black; a tap or back calls [onDismiss]. */
@Composable
fun ImageViewer(bytes: ByteArray, onDismiss: () -> Unit) {
    val widthPx = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.roundToPx() }
    val bitmap = remember(bytes) { decodeBubble(bytes, widthPx) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
            if (bitmap != null) Image(bitmap, contentDescription = stringResource(R.string.photo), Modifier.fillMaxWidth())
        }
    }
}

/**
 * Lists the apps that open a geo: link for [location], then the web map ([SharedLocation.webMapUrl]);
 * choosing one opens the location there and calls [onDismiss].
 */
@Composable
fun MapChooserDialog(location: SharedLocation, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val label = Uri.encode(location.address ?: "${location.lat},${location.lng}")
    val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:${location.lat},${location.lng}?q=${location.lat},${location.lng}($label)"))
    val apps = remember(location) {
        context.packageManager.queryIntentActivities(geo, 0).map { it.activityInfo.packageName to it.loadLabel(context.packageManager).toString() }.distinctBy { it.first }
    }
    fun open(intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
        }
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.open_location_with)) },
        text = {
            Column {
                apps.forEach { (pkg, name) ->
                    Text(name, Modifier.fillMaxWidth().clickable { open(Intent(geo).setPackage(pkg)) }.padding(vertical = 12.dp))
                }
                Text(
                    stringResource(R.string.open_web_map),
                    Modifier.fillMaxWidth().clickable { open(Intent(Intent.ACTION_VIEW, Uri.parse(location.webMapUrl()))) }.padding(vertical = 12.dp),
                )
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
