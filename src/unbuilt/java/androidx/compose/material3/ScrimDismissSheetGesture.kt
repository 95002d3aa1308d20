/*
 * A single pointer-input handler class serves several unrelated components. classId picks the
 * gesture routine and decides how the untyped onDismissRequest field is cast: to a callback, an
 * overscroll effect, a pager state, a text manager, a node or a drag observer. Each branch either
 * runs a foundation detector directly or hands a helper lambda object, built with its own selector
 * byte, to awaitEachGesture, awaitPointerEventScope or coroutineScope.
 */
package androidx.compose.material3

import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuGestureNode
import androidx.compose.foundation.text.handwriting.StylusHandwritingNode
import androidx.compose.foundation.text.input.internal.TextFieldDecoratorModifierNode
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.core.view.`ViewKt$allViews$1`
import coil3.network.`NetworkFetcher$fetch$2`
import coil3.network.internal.awaitSelectionGestures
import com.dalvebex.app.`MainActivityKt$NearbyApp$1$1`
import com.dalvebex.app.ui.chat.`ChatListScreenKt$ConversationRowItem$1$1$1$up$1`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.`JobSupport$children$1`
import kotlinx.coroutines.coroutineScope

// Pointer input handler whose gesture handling is selected by classId.
class ScrimDismissSheetGesture(
    private val onDismissRequest: Any,
    private val classId: Byte,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The object passed in must match classId, or the cast in that branch throws
        // ClassCastException. Every byte above 7 takes the drag-observer branch.
        when (classId) {
            0.toByte() -> {
                val function = onDismissRequest as Function0<*>
                // The callback runs once per tap and its result is ignored; detection continues
                // until the pointer-input coroutine is cancelled.
                detectTapGestures(
                    onTap = { function() }
                )
            }

            1.toByte() -> {
                // awaitEachGesture reruns the helper block for each new gesture, waiting for all
                // pointers to lift between runs.
                awaitEachGesture(
                    `ViewKt$allViews$1`(onDismissRequest as AndroidEdgeEffectOverscrollEffect, null, 1.toByte())
                        as suspend AwaitPointerEventScope.() -> Unit
                )
            }

            2.toByte() -> {
                // coroutineScope suspends until every coroutine the helper launches has finished.
                coroutineScope(
                    `NetworkFetcher$fetch$2`(this, onDismissRequest as DefaultPagerState, null, 7.toByte())
                        as suspend CoroutineScope.() -> Unit
                )
            }

            3.toByte() -> {
                val manager = onDismissRequest as TextFieldSelectionManager
                awaitSelectionGestures(manager.mouseSelectionObserver, manager.touchSelectionObserver)
            }

            4.toByte() -> {
                // The bound reference makes the helper call tryShowContextMenu on this particular
                // node.
                val tryShowContextMenu = (onDismissRequest as TextContextMenuGestureNode)::tryShowContextMenu
                awaitEachGesture(
                    `ViewKt$allViews$1`(tryShowContextMenu, null, 2.toByte())
                        as suspend AwaitPointerEventScope.() -> Unit
                )
            }

            5.toByte() -> {
                awaitEachGesture(
                    `JobSupport$children$1`(onDismissRequest as StylusHandwritingNode, null, 2.toByte())
                        as suspend AwaitPointerEventScope.() -> Unit
                )
            }

            6.toByte() -> {
                // Passes the node first and this scope second; the fallback branch uses the same
                // helper class in the opposite order, with selector 1.
                coroutineScope(
                    `MainActivityKt$NearbyApp$1$1`(onDismissRequest as TextFieldDecoratorModifierNode, this, null, 2.toByte())
                        as suspend CoroutineScope.() -> Unit
                )
            }

            7.toByte() -> {
                // This is the only branch that passes onDismissRequest without a cast, inside a
                // single awaitPointerEventScope block.
                awaitPointerEventScope(
                    `ChatListScreenKt$ConversationRowItem$1$1$1$up$1`(onDismissRequest, null, 2.toByte())
                        as suspend AwaitPointerEventScope.() -> Unit
                )
            }

            else -> {
                val textDragObserver = onDismissRequest as TextDragObserver
                coroutineScope(
                    `MainActivityKt$NearbyApp$1$1`(this, textDragObserver, null, 1.toByte())
                        as suspend CoroutineScope.() -> Unit
                )
            }
        }
    }
}
