/*
 * Draws the body of a picker sheet as a full-width Column, padded for the navigation bars and by
 * 12 at the bottom. The column holds three PickerOption rows for camera, album and location, then
 * a CameraPermissionHint only while showPermissionHint is true. Compose calls invoke with the
 * column scope, the composer and the change bits, and the constructor fields supply everything the
 * rows need. The camera and album clicks are kept in composer slots and rebuilt only when the
 * context, callback or launcher they capture changes, so each row keeps a stable click lambda
 * across recompositions.
 */
package com.dalvebex.app.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.DpKt
import coil3.compose.AsyncImageKt
import com.dalvebex.app.MainActivityLauncherAction
import com.dalvebex.app.ui.video.VideoSectionLauncherAction
import kotlin.math.MathKt
import net.nearbyapp.R

/**
 * Implements Function3 so an instance can be passed as the column's content lambda. The location
 * row uses onLocationClick as it is given, while the camera, album and hint clicks are wrapped in
 * action objects built from these fields.
 */
class ImagePickerSheetColumnContent(
    @JvmField val context: Context,
    @JvmField val cameraAction: () -> Unit,
    @JvmField val cameraLauncher: ManagedActivityResultLauncher<*, *>,
    @JvmField val libraryLauncher: ManagedActivityResultLauncher<*, *>,
    @JvmField val onLocationClick: () -> Unit,
    @JvmField val showPermissionHint: MutableState<Boolean>
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        // When the change bits report nothing new, the composer may skip this group and fall
        // through to skipToGroupEnd, which keeps the earlier layout. For example, changed of 16
        // gives 16 for (changed and 0x11) and leaves the low bit clear.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            val modifier = SpacerKt.`padding_qDBjuR0$default`(
                SpacerKt.windowInsetsPadding(SizeKt.FillWholeMaxWidth, SpacerKt.navigationBarsLambda),
                0.0f, 0.0f, 0.0f, 12.0f, 7
            )
            val measurePolicy = ColumnKt.columnMeasurePolicy(SpacerKt.Top, Alignment.Companion.Start, composer, 0)
            val keyHash = composer.compositeKeyHashCode.hashCode()
            val localMap = composer.currentCompositionLocalScope()
            val materializedModifier = AbsoluteAlignment.materializeModifier(composer, modifier)
            val nodeConstructor = ComposeUiNode.Companion.Constructor
            // Opens the column's layout node. A new node is created while inserting and the
            // existing one is reused otherwise, and the measure policy, locals, key hash and
            // modifier are then written into it. end(true) at the bottom closes this node.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeConstructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            Updater.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            Updater.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
            Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
            Updater.set_impl(composer, materializedModifier, ComposeUiNode.Companion.SetModifier)

            // 拍照选项
            val photoCamera = DpKt.getPhotoCamera()
            val cameraLabel = AsyncImageKt.stringResource(R.string.camera, composer)
            val cameraChanged = composer.changedInstance(context) or
                composer.changed(cameraAction) or
                composer.changedInstance(cameraLauncher)
            // rememberedValue reads the next slot in call order, so the camera, album and hint
            // remembers must keep this order. The camera action is rebuilt only when context,
            // cameraAction or cameraLauncher changed, or when the slot still holds Empty.
            var cameraClick = composer.rememberedValue()
            val empty = Composer.Companion.Empty
            if (cameraChanged || cameraClick === empty) {
                cameraClick = VideoSectionLauncherAction(context, cameraAction, cameraLauncher, 1.toByte())
                composer.updateRememberedValue(cameraClick)
            }
            PickerOption(photoCamera, cameraLabel, cameraClick as () -> Unit, composer, 0)

            // 从相册选择
            val photoLibrary = MathKt.getPhotoLibrary()
            val libraryLabel = AsyncImageKt.stringResource(R.string.choose_from_album, composer)
            val libraryChanged = composer.changedInstance(libraryLauncher)
            var libraryClick = composer.rememberedValue()
            if (libraryChanged || libraryClick === empty) {
                libraryClick = MainActivityLauncherAction(libraryLauncher, 1.toByte())
                composer.updateRememberedValue(libraryClick)
            }
            PickerOption(photoLibrary, libraryLabel, libraryClick as () -> Unit, composer, 0)

            // 发送位置
            PickerOption(
                DpKt.getLocationOn(),
                AsyncImageKt.stringResource(R.string.send_location, composer),
                onLocationClick,
                composer,
                0
            )

            // 权限提示
            if (showPermissionHint.value) {
                // Each branch opens a replace group with its own key, and the else group is empty.
                // The hint's remembered click therefore lives in a group that is dropped when the
                // hint hides and recreated from cameraLauncher when it shows again.
                composer.startReplaceGroup(1113756719)
                val hintChanged = composer.changedInstance(cameraLauncher)
                var hintClick = composer.rememberedValue()
                if (hintChanged || hintClick === empty) {
                    hintClick = MainActivityLauncherAction(cameraLauncher, 2.toByte())
                    composer.updateRememberedValue(hintClick)
                }
                CameraPermissionHint(hintClick as () -> Unit, composer, 0)
                composer.end(false)
            } else {
                composer.startReplaceGroup(1113878766)
                composer.end(false)
            }
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
