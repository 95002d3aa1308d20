/*
 * Builds the accessibility actions for the sheet content, and only when acceptSwipeToDismiss is
 * true. In that case it always adds Dismiss, which forwards to onDismissRequest. It then adds at
 * most one of Expand or Collapse, chosen from the anchored draggable state's current value and
 * anchor set. Semantics action callbacks are plain () -> Boolean functions and cannot suspend, so
 * expand and collapse launch the SheetState calls in the supplied scope.
 */
package androidx.compose.material3

import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ModalBottomSheetContentSemanticsLambda(
    private val acceptSwipeToDismiss: Boolean,
    private val sheetState: SheetState,
    private val dismissActionLabel: String,
    private val expandActionLabel: String,
    private val collapseActionLabel: String,
    private val onDismissRequest: () -> Unit,
    private val scope: CoroutineScope,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The value is read once, so the actions match the sheet's state when this semantics block
        // ran.
        val anchoredDraggableState = sheetState.anchoredDraggableState
        if (acceptSwipeToDismiss) {
            semantics.set(
                SemanticsActions.Dismiss,
                AccessibilityAction<() -> Boolean>(dismissActionLabel) {
                    onDismissRequest()
                    // Returning true reports the action as handled; dismissal itself is left to
                    // onDismissRequest.
                    true
                },
            )
            val currentValue = anchoredDraggableState.currentValue
            // The two actions never appear together: a partially expanded sheet gets Expand, and
            // an expanded or hidden sheet gets Collapse only when that anchor exists.
            if (currentValue == SheetValue.PartiallyExpanded) {
                semantics.set(
                    SemanticsActions.Expand,
                    AccessibilityAction<() -> Boolean>(expandActionLabel) {
                        // launch returns at once, so true is reported before the animation
                        // finishes.
                        scope.launch { sheetState.expand() }
                        true
                    },
                )
            } else if (anchoredDraggableState.anchors.anchors.containsKey(SheetValue.PartiallyExpanded)) {
                // Offer collapse only when the sheet has a partially expanded anchor.
                semantics.set(
                    SemanticsActions.Collapse,
                    AccessibilityAction<() -> Boolean>(collapseActionLabel) {
                        scope.launch { sheetState.partialExpand() }
                        true
                    },
                )
            }
        }
    }
}
