/*
 * A zero-argument callback that starts an activity-result request, with classId choosing what the
 * launcher receives: location permissions, an image-only media pick, the camera permission, an
 * image MIME type or a video-only media pick.
 */
package com.dalvebex.app

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.PickVisualMediaRequest

class MainActivityLaunchAction(
    val launcher: ManagedActivityResultLauncher<Any?, *>,
    val classId: Byte,
) : Function0<Unit> {
    override fun invoke() {
        // Any classId other than 0 to 3 falls to the video-only picker.
        when (classId.toInt()) {
            0 -> launcher.launch(LOCATION_PERMISSIONS)
            1 -> launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            2 -> launcher.launch(Manifest.permission.CAMERA)
            3 -> launcher.launch("image/*")
            else -> launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
        }
    }
}
