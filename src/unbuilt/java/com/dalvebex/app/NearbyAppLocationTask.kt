/*
 * Runs one of four suspend tasks inside a coroutine scope, chosen by classId. Id 0 checks whether
 * location access is already granted, then either notifies the nearby view model or calls the
 * permission request callback. The other ids launch concurrent pointer-input coroutines for text
 * fields and return without waiting for them. The three untyped constructor values change meaning
 * per id and are cast in each branch.
 */
package com.dalvebex.app

import android.content.Context
import android.content.pm.PackageManager

import androidx.compose.foundation.text.`CoreTextFieldKt$TextFieldCursorHandle$2$1$1$1`
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.input.internal.TextFieldDecoratorModifierNode
import androidx.compose.foundation.text.input.internal.`TextFieldDecoratorModifierNode$pointerInputNode$1$1$1$1`
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.dalvebex.app.data.video.VideoExportTask
import com.dalvebex.app.ui.nearby.NearbyViewModel

import coil3.`RealImageLoader$execute$2`
import coil3.decode.ImageSourceKt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NearbyAppLocationTask(
    private val classId: Byte,
    private val viewModel: Any?,
    private val requestLocationPermission: Any?,
    private val context: Any?,
) {
    // Id 0 checks location permission; the other ids start pointer input handlers for text fields.
    suspend fun CoroutineScope.invokeSuspend() {
        when (classId.toInt()) {
            0 -> {
                // Access counts as granted when at least one entry of LOCATION_PERMISSIONS is
                // granted, not all of them; the request callback runs only when none is.
                val perms = LOCATION_PERMISSIONS
                val ctx = context as Context
            if (perms.any {
                    ImageSourceKt.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
                }) {
                (viewModel as NearbyViewModel).onLocationPermissionGranted()
            } else {
                (requestLocationPermission as () -> Unit).invoke()
            }
        }
    
            1 -> {
                // The casts require the caller to store values that match this id; a mismatched
                // value throws ClassCastException here.
                val state = requestLocationPermission as PointerInputScope
                val state2 = context as TextDragObserver
                launch(block = `CoreTextFieldKt$TextFieldCursorHandle$2$1$1$1`(state, state2, null, 1) as suspend CoroutineScope.() -> Unit)
                launch(block = `CoreTextFieldKt$TextFieldCursorHandle$2$1$1$1`(state, state2, null, 2) as suspend CoroutineScope.() -> Unit)
            }
    
            2 -> {
                val state = requestLocationPermission as TextFieldDecoratorModifierNode
                val state2 = state.textFieldSelectionState
                val scope = context as PointerInputScope
                // One magnifierState instance is built and given to two of the launched blocks, so
                // both work on the same object.
                val magnifierState = MainActivityLambda2(state2, state, 14)
                // All three blocks run concurrently as children of this scope.
                launch(block = `TextFieldDecoratorModifierNode$pointerInputNode$1$1$1$1`(state2, scope, null, 0) as suspend CoroutineScope.() -> Unit)
                launch(block = VideoExportTask(state, state2, scope, magnifierState, null, 4) as suspend CoroutineScope.() -> Unit)
                launch(block = `RealImageLoader$execute$2`(state2, scope, magnifierState, null, 11) as suspend CoroutineScope.() -> Unit)
            }
    
            else -> {
                // Here requestLocationPermission carries the selection state and context carries
                // the pointer scope; the third block takes them in reversed argument order.
                val scope = requestLocationPermission as TextFieldSelectionState
                val pointerScope = context as PointerInputScope
                launch(block = `TextFieldDecoratorModifierNode$pointerInputNode$1$1$1$1`(scope, pointerScope, null, 1) as suspend CoroutineScope.() -> Unit)
                launch(block = `TextFieldDecoratorModifierNode$pointerInputNode$1$1$1$1`(scope, pointerScope, null, 2) as suspend CoroutineScope.() -> Unit)
                launch(block = `TextFieldDecoratorModifierNode$pointerInputNode$1$1$1$1`(pointerScope, scope, null) as suspend CoroutineScope.() -> Unit)
            }
        }
    }
}
