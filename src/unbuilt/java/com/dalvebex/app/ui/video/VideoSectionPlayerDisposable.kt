/*
 * Performs the clean-up for one captured object when the disposable effect that returned it leaves
 * composition. receiverType picks both the object's type and the steps: releasing a player,
 * unregistering a launcher, clearing lazy-layout or text-selection state, closing menus,
 * cancelling jobs, and tearing down dialogs and popups. The receiver must have the type its branch
 * casts to, or dispose throws ClassCastException.
 */
package com.dalvebex.app.ui.video

import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.text.contextmenu.internal.AndroidTextContextMenuToolbarProvider
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.material3.ModalBottomSheetDialogWrapper
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.DisposableSaveableStateRegistry
import androidx.compose.ui.window.DialogWrapper
import androidx.compose.ui.window.PopupLayout
import androidx.media3.exoplayer.ExoPlayer
import net.nearbyapp.R

// receiverType selects which disposal runs for the captured receiver
class VideoSectionPlayerDisposable(
    val receiver: Any,
    val receiverType: Byte
) : DisposableEffectResult {

    override fun dispose() {
        when (receiverType.toInt()) {
            0 -> {
                (receiver as ExoPlayer).release()
                return Unit
            }
            1 -> {
                val launcher = (receiver as ActivityResultLauncherHolder<*>).launcher
                if (launcher != null) {
                    launcher.unregister()
                } else {
                    // A holder whose launcher was never set makes dispose throw
                    // IllegalStateException instead of skipping it.
                    error("Launcher has not been initialized")
                }
                return Unit
            }
            2 -> {
                (receiver as LazyLayoutItemContentFactory.CachedItemContent)._content = null
                return Unit
            }
            3 -> {
                receiver as LazyLayoutPrefetchState
                // The current handle provider is marked closed before it is detached, so anything
                // still holding it sees it as closed.
                receiver.prefetchHandleProvider?._isOpen = false
                receiver.prefetchHandleProvider = null
                return Unit
            }
            4 -> {
                receiver as LazyLayoutPinnableItem
                receiver.isDisposed = true
                return Unit
            }
            5 -> {
                receiver as TextFieldSelectionState
                val handlerNode = receiver.toolbarRequester.toolbarHandlerNode
                if (handlerNode != null) {
                    // Cancel any pending toolbar job
                    val textToolbarJob = handlerNode.textToolbarJob
                    if (textToolbarJob != null) {
                        textToolbarJob.cancel(null)
                        // The field is cleared after cancelling so a later check finds no pending
                        // job.
                        handlerNode.textToolbarJob = null
                    }
                }
                receiver.hapticFeedBack = null
                return Unit
            }
            6 -> {
                // Returns the result of hideSelectionToolbar instead of Unit.
                return (receiver as TextFieldSelectionManager).hideSelectionToolbar()
            }
            7 -> {
                receiver as AndroidTextContextMenuToolbarProvider
                val observer = receiver.snapshotStateObserver
                val applyUnsubscribe = observer.applyUnsubscribe
                if (applyUnsubscribe != null) {
                    // Snapshot apply notifications stop before the recorded observations are
                    // cleared.
                    applyUnsubscribe.dispose()
                }
                observer.clear()
                val actionMode = receiver.actionMode
                if (actionMode != null) {
                    // Finishing the action mode removes the floating toolbar, and the field is
                    // nulled whether or not one existed.
                    actionMode.finish()
                }
                receiver.actionMode = null
                return Unit
            }
            8 -> {
                val session = (receiver as BasicTextContextMenuProvider).session
                if (session != null) {
                    session.close()
                }
                return Unit
            }
            9 -> {
                receiver as ModalBottomSheetDialogWrapper
                // The dialog window is dismissed before the composition that filled it is
                // disposed; case 12 uses the same order for a plain dialog.
                receiver.dismiss()
                receiver.dialogLayout.disposeComposition()
                return Unit
            }
            10 -> {
                receiver as TooltipStateImpl
                val job = receiver.job
                if (job != null) {
                    // The job is only cancelled, and the field keeps its reference.
                    job.cancel(null)
                }
                return Unit
            }
            11 -> {
                receiver as DisposableSaveableStateRegistry
                receiver.onDispose.invoke()
                return Unit
            }
            12 -> {
                receiver as DialogWrapper
                receiver.dismiss()
                receiver.dialogLayout.disposeComposition()
                return Unit
            }
            else -> {
                receiver as PopupLayout
                receiver.disposeComposition()
                // Clears the view-tree lifecycle owner tag, and removeViewImmediate then detaches
                // the popup from its window synchronously rather than on a later frame.
                receiver.setTag(R.id.view_tree_lifecycle_owner, null)
                val windowManager = receiver.windowManager
                windowManager.removeViewImmediate(receiver)
                return Unit
            }
        }
    }

}
