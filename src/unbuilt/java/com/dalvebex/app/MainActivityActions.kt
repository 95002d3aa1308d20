// Internal androidx members (focus invalidation, content capture) are reached directly.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalvebex.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusInvalidationManager
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.node.visitAncestors
import androidx.compose.ui.platform.coreshims.ContentCaptureSessionCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.tracing.TraceApi29Impl
import com.dalvebex.app.data.call.CallManager
import com.dalvebex.app.data.chat.ImageCompressor
import com.dalvebex.app.ui.call.CallActivity
import com.dalvebex.app.ui.chat.ChatViewModel
import com.dalvebex.app.ui.chat.sendLocation
import com.dalvebex.app.ui.nearby.NearbyViewModel
import com.dalvebex.app.ui.profile.MyProfileViewModel
import com.dalvebex.app.ui.profile.PeerProfileViewModel
import com.dalvebex.app.ui.video.VideosViewModel
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.nearbyapp.R

// Bound no-argument callable references; classId selects which target is invoked.
class MainActivityActions(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, private val classId: Byte) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function0<Any?> {
  /**
   * Dispatches on classId, fixed at construction, to one action on receiver. The receiver is cast
   * without a check, so a classId paired with a receiver of another type throws
   * ClassCastException. Any id above 19 falls through to the CallActivity answer branch.
   */
  override fun invoke(): Any? = when (classId.toInt()) {
    0 -> {
        val vm = receiver as NearbyViewModel
        val ui = vm._uiState.value
        // The next page loads only when no other load is running, at least one user is shown, more
        // pages remain, and five seconds have passed since the last failure. For example, a
        // failure at t=10000 ms blocks calls until t=15000 ms.
        if (!ui.loadingMore && !ui.endReached && !ui.isLoading && ui.users.isNotEmpty() &&
            !vm.refreshInFlight &&
            System.currentTimeMillis() - vm.loadMoreFailedAt >= 5_000L) {
            // This is set before the launch, so a second invoke made meanwhile sees loadingMore
            // and returns early.
            vm._uiState.update { it.copy(loadingMore = true) }
            vm.viewModelScope.launch {
                vm.repository.refreshMore()
                    .onSuccess {
                        vm.lastRefreshAt = System.currentTimeMillis()
                        // Resetting to zero makes the five-second check pass on the next call.
                        vm.loadMoreFailedAt = 0L
                    }
                    .onFailure {
                        vm.loadMoreFailedAt = System.currentTimeMillis()
                        vm._uiState.update { s -> s.copy(statusMessage = vm.getApplication<Application>().getString(R.string.more_couldnt_load)) }
                    }
                // This runs after both success and failure, so the spinner flag is cleared either
                // way.
                vm._uiState.update { it.copy(loadingMore = false) }
            }
        }
        Unit
    }
    1 -> (receiver as FocusableNode).focusTargetNode.requestFocus()
    2 -> (receiver as TextContextMenuDataProvider).data()
    3 -> {
        val manager = receiver as FocusInvalidationManager
        val focusTargetNodes = manager.focusTargetNodes
        val focusEventNodes = manager.focusEventNodes
        val focusOwner = manager.focusOwner
        val activeFocusTargetNode = focusOwner.activeFocusTargetNode
        // With no focused target, every queued event node is told it is inactive.
        if (activeFocusTargetNode == null) {
            focusEventNodes.forEach { it.onFocusEvent(FocusStateImpl.Inactive) }
        } else if (activeFocusTargetNode.isAttached) {
            // The active target is refreshed only if it was queued for invalidation itself.
            if (focusTargetNodes.contains(activeFocusTargetNode)) {
                activeFocusTargetNode.invalidateFocus()
            }
            val focusState = activeFocusTargetNode.focusState
            // This counts focus targets met while walking upward from the active target, itself
            // included. Event nodes seen while the count is at most 1 sit below the next focus
            // target and get the active node's own state. Event nodes higher up get ActiveParent.
            var focusTargetCount = 0
            // 0x1400 = focus target | focus event kinds; 0x400 = focus target kind
            activeFocusTargetNode.visitAncestors(0x1400, includeSelf = true) { node ->
                if (node.kindSet and 0x400 != 0) {
                    focusTargetCount++
                }
                if (node is FocusEventModifierNode && focusEventNodes.contains(node)) {
                    if (focusTargetCount <= 1) {
                        node.onFocusEvent(focusState)
                    } else {
                        node.onFocusEvent(FocusStateImpl.ActiveParent)
                    }
                    // Removing a handled node keeps the sweep below from sending it a second
                    // event.
                    focusEventNodes.remove(node)
                }
            }
            // Event nodes not on the focused path become inactive
            focusEventNodes.forEach { it.onFocusEvent(FocusStateImpl.Inactive) }
        }
        // Owner focus is dropped when nothing is focused or when the root still reports Inactive
        // after the events are sent.
        if (focusOwner.activeFocusTargetNode == null ||
            focusOwner.rootFocusNode.focusState == FocusStateImpl.Inactive) {
            focusOwner.clearOwnerFocus()
        }
        // Both queues and the scheduled flag are reset last, so a later invalidation can schedule
        // a new pass.
        focusTargetNodes.clear()
        focusEventNodes.clear()
        manager.isInvalidationScheduled = false
        Unit
    }
    4 -> {
        val view = receiver as View
        // Each step is gated on its own API level. Below 29 the result is null, and from 29 up it
        // is null when no session is returned.
        if (Build.VERSION.SDK_INT >= 30) {
            ImageCompressor.setImportantForContentCapture(view)
        }
        var compat: ContentCaptureSessionCompat? = null
        if (Build.VERSION.SDK_INT >= 29) {
            val session = TraceApi29Impl.getContentCaptureSession(view)
            if (session != null) {
                compat = ContentCaptureSessionCompat(session, view)
            }
        }
        compat
    }
    // Branches 5 to 10 each forward to one PeerProfileViewModel action and return Unit.
    5 -> { val vm = receiver as PeerProfileViewModel; vm.block(); Unit }
    6 -> { val vm = receiver as PeerProfileViewModel; vm.mute(); Unit }
    7 -> { val vm = receiver as PeerProfileViewModel; vm.unmute(); Unit }
    8 -> { val vm = receiver as PeerProfileViewModel; vm.follow(); Unit }
    9 -> { val vm = receiver as PeerProfileViewModel; vm.unfollow(); Unit }
    10 -> { val vm = receiver as PeerProfileViewModel; vm.unblock(); Unit }
    // This clears only pendingAction and leaves the rest of the profile state unchanged.
    11 -> (receiver as MyProfileViewModel)._uiState.update { it.copy(pendingAction = null) }
    12 -> { val vm = receiver as ChatViewModel
        val ctx = vm.application
        val fineGranted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either fine or coarse location permission is enough to send the location. With neither,
        // only an error message is set.
        if (fineGranted || coarseGranted) {
            vm.sendLocation()
        } else {
            vm._uiState.update { it.copy(errorMessage = ctx.getString(R.string.location_permission_needed)) }
        }
        Unit
    }
    13 -> { val vm = receiver as ChatViewModel
        val chatRepository = vm.chatRepository
        val peerUserId = vm.peerUserId
        val ids = vm._uiState.value.selectedIds
        val historyStore = chatRepository.historyStore
        // An empty selection skips the delete, since an empty IN list would be invalid SQL.
        if (ids.isNotEmpty()) {
            // There is one placeholder per id. Ids {4, 9} give "?,?" and arguments [peerUserId,
            // "4", "9"], so only this peer's selected messages match.
            val placeholders = ids.joinToString(",") { "?" }
            historyStore.writableDatabase.delete("messages", "peer_user_id = ? AND id IN ($placeholders)", arrayOf(peerUserId.toString(), *ids.map { it.toString() }.toTypedArray()))
        }
        // The selection is cleared and history reloaded even when nothing was deleted.
        vm._uiState.update { it.copy(selectedIds = emptySet()) }
        vm.refreshHistory()
        Unit
    }
    // Branches 14 and 15 both end selection mode.
    14 -> { (receiver as ChatViewModel).stopSelecting(); Unit }
    15 -> { (receiver as ChatViewModel).stopSelecting(); Unit }
    16 -> { val vm = receiver as MyProfileViewModel
        // map { } drops the refreshed profile value and keeps only success or failure for busy.
        vm.busy { vm.repo.refreshMyProfile().map { } }
        Unit
    }
    17 -> { (receiver as VideosViewModel).cancelCompose(); Unit }
    // These two branches return the sink objects themselves rather than Unit.
    18 -> (receiver as CallManager).localVideoSink()
    19 -> (receiver as CallManager).remoteVideoSink()
    else -> { (receiver as CallActivity).answer(); Unit }
  }
}
