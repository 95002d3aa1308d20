/*
 * Runs the captured camera action when CAMERA permission is already granted, and otherwise asks
 * for the permission through the launcher. Both permissionType values behave the same way.
 */
package com.dalvebex.app.ui.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat.checkSelfPermission

class VideoSectionPermissionAction(
    val context: Context,
    val onGranted: () -> Unit,
    val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val permissionType: Byte
) : Function0<Any> {

    override fun invoke(): Any {
        when (permissionType.toInt()) {
            0 -> {
                // onGranted runs directly only when the permission is granted now; after a request,
                // the outcome goes to the launcher's own registered callback, not to onGranted.
                if (checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    onGranted()
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
                return Unit
            }
            else -> {
                if (checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    onGranted()
                } else {
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
                return Unit
            }
        }
    }
}
