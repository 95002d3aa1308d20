/*
 * Suspending helpers that each carry one piece of UI or messaging work through to its end.
 * launchJob picks either the preview handler or the image loader, maps the result to a painter
 * state and passes it to updateState. The other helpers pair show and hide steps in try/finally so
 * cleanup runs even on cancellation, join a job before running a block, copy a flow into produced
 * state, and route push messages by their type.
 */
package coil3.compose

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuToolbarHandlerNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.runtime.ProduceStateScope
import coil3.network.internal.asPainter_55t9_rM
import coil3.request.ErrorResult
import coil3.request.SuccessResult
import com.google.firebase.messaging.RemoteMessage
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.push.NearbyMessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal suspend fun AsyncImagePainter.launchJob(input: AsyncImagePainter.Input) {
  // Read once into a local so the null check smart-casts and both branches see the same handler.
  val previewHandler = previewHandler
  if (previewHandler != null) {
    // The handler, not this function, decides how the preview state is built from the request.
    val request = updateRequest(input.request, isPreview = true)
    updateState(previewHandler.handle(input.imageLoader, request))
  } else {
    val request = updateRequest(input.request, isPreview = false)
    // Both result types map the image through asPainter_55t9_rM with the result's request context,
    // and an error result with no image gives a null painter.
    when (val result = input.imageLoader.execute(request)) {
      is SuccessResult -> updateState(AsyncImagePainter.State.Success(painter = asPainter_55t9_rM(result.image, result.request.context), result))
      is ErrorResult -> updateState(AsyncImagePainter.State.Error(painter = result.image?.let { asPainter_55t9_rM(it, result.request.context) }, result))
    }
  }
}

/** Waits for [job] to finish, then runs [block] in this scope. */
internal suspend fun CoroutineScope.joinThenRun(job: Job, block: suspend CoroutineScope.() -> Any?) {
  job.join()
  block()
}

/** Shows the text context menu; [TextContextMenuToolbarHandlerNode.onHide] runs whether showing succeeds or fails. */
internal suspend fun showTextContextMenu(node: TextContextMenuToolbarHandlerNode, provider: TextContextMenuProvider) {
  try {
    node.onShow?.invoke()
    provider.showTextContextMenu(node)
  } finally {
    node.onHide?.invoke()
  }
}

/** Marks the anchor as active and shows the tooltip; while it stays visible, keeps following [flow]. */
internal suspend fun showTooltip(flow: MutableStateFlow<Boolean>, state: TooltipStateImpl) {
  try {
    flow.value = true
    state.show(MutatePriority.PreventUserInput)
  } finally {
    // The dismissing collector starts only if show left the tooltip visible, and collecting a
    // StateFlow never completes, so this call returns only through cancellation.
    if (state.isVisible) {
      flow.collectLatest { active -> if (!active) state.dismiss() }
    }
  }
}

/** Pushes every value of [flow] into this state, on [context] unless it is empty. */
internal suspend fun <T> ProduceStateScope<T>.collectFlow(context: CoroutineContext, flow: Flow<T>) {
  // When the context is empty no switch is needed, so collection stays on the caller's context.
  if (context == EmptyCoroutineContext) {
    flow.collect { value = it }
  } else {
    withContext(context) {
      flow.collect { value = it }
    }
  }
}

/** Dispatches a push message by its "type" entry. */
internal suspend fun NearbyMessagingService.handleRemoteMessage(message: RemoteMessage, application: NearbyApplication) {
  when (message.data["type"]) {
    "message" -> handleNewMessages(application)
    "call" -> handleIncomingCall(application)
    "friend_request" -> {
      // A missing or non-numeric fromUserId drops the message with no action, as does any unknown
      // type value.
      val fromUserId = message.data["fromUserId"]?.toLongOrNull() ?: return
      handleFriendRequest(application, fromUserId)
    }
  }
}
