/*
 * Packs several unrelated zero-argument callbacks into one class: classId picks the branch, and
 * invoke casts the four untyped slots to whatever that branch needs. The branches open a chat with
 * a peer, restart a Float transition animation when its bounds change, replace a sheet's motion
 * springs, collapse or dismiss a sheet, build a new SheetState, and submit an email form. The
 * five-slot constructor serves ids 0 to 4, while the typed constructor fixes classId at 5 for the
 * submit branch. Every branch except the SheetState builder returns Unit.
 */
package com.dalvebex.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FloatToVector
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.InfiniteTransition.TransitionAnimationState
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.node.NodeChain
import com.dalvebex.app.data.network.dto.ProfileResponse
import com.dalvebex.app.ui.profile.EmailMode
import com.dalvebex.app.ui.profile.PeerProfileUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivityLambda22 : Function0<Any> {
    /**
     * The meaning of each slot depends on classId, and a slot holding the wrong type for its id
     * throws ClassCastException only when invoke runs.
     */
    val value0: Any?
    val value1: Any?
    val value2: Any?
    val value3: Any?
    val classId: Byte

    /**
     * The mode goes into value3 and the inputs into value1 and value2, the same slots the else
     * branch reads them from.
     */
    constructor(chain: NodeChain, mode: EmailMode, firstInput: MutableState<*>, secondInput: MutableState<*>) {
        this.classId = 5
        this.value0 = chain
        this.value3 = mode
        this.value1 = firstInput
        this.value2 = secondInput
    }

    constructor(value0: Any?, value1: Any?, value2: Any?, value3: Any?, classId: Byte) {
        this.classId = classId
        this.value0 = value0
        this.value1 = value1
        this.value2 = value2
        this.value3 = value3
    }

    override fun invoke(): Any {
        return when (classId.toInt()) {
            0 -> {
                val peerId = value0 as Long
                val profileState = value1 as State<PeerProfileUiState>
                val openChat = value2 as MutableState<OpenChat?>
                val pendingProfileId = value3 as MutableState<Any?>
                val profile: ProfileResponse? = profileState.value.profile
                // Fall back to the peer id when the profile has no usable nickname
                val nickname = profile?.nickname?.takeIf { !it.isBlank() } ?: peerId.toString()
                // Example: peer 42 whose nickname is "  " opens OpenChat(42, "42"); the pending
                // profile id is cleared in the same call.
                openChat.value = OpenChat(peerId, nickname)
                pendingProfileId.value = null
                Unit
            }
            1 -> {
                val initialValue = value0 as Float
                val animationState = value1 as TransitionAnimationState<Float, AnimationVector1D>
                val targetValue = value2 as Float
                val animationSpec = value3 as InfiniteRepeatableSpec<Float>
                // Only a changed start or end value resets the animation, so invoking again with
                // the same pair, such as 0f and 1f, leaves the running animation untouched.
                if (!initialValue.equals(animationState.initialValue) || !targetValue.equals(animationState.targetValue)) {
                    animationState.initialValue = initialValue
                    animationState.targetValue = targetValue
                    animationState.animation = TargetBasedAnimation(animationSpec, FloatToVector, initialValue, targetValue, null)
                    // Flags the owning transition to refresh its children, then marks the
                    // animation unfinished so that it starts over on the next frame.
                    animationState.`this$0`.`refreshChildNeeded$delegate`.value = true
                    animationState.isFinished = false
                    animationState.startOnTheNextFrame = true
                }
                Unit
            }
            2 -> {
                val sheetState = value0 as SheetState
                // All three springs are replaced together, so showing, hiding and dragging use the
                // specs the caller supplied.
                sheetState.showMotionSpec = value1 as SpringSpec<Float>
                sheetState.hideMotionSpec = value2 as SpringSpec<Float>
                sheetState.anchoredDraggableMotionSpec = value3 as SpringSpec<Float>
                Unit
            }
            3 -> {
                val sheetState = value0 as SheetState
                val scope = value1 as CoroutineScope
                val animatable = value2 as Animatable<Float, AnimationVector1D>
                val onDismiss = value3 as Function0<Unit>
                // From Expanded, a sheet that has a PartiallyExpanded anchor steps down to it
                // instead of closing; in that case onDismiss is never called.
                if (sheetState.anchoredDraggableState.currentValue == SheetValue.Expanded) {
                    val anchors = sheetState.anchoredDraggableState.anchors
                    val partial = SheetValue.PartiallyExpanded
                    if (anchors.anchors.containsKey(partial)) {
                        // The snap to 1f and the partial expand run as separate coroutines, so
                        // neither waits for the other.
                        scope.launch {
                            animatable.snapTo(1f)
                        }
                        scope.launch {
                            sheetState.partialExpand()
                        }
                        return Unit
                    }
                }
                // Otherwise the sheet is hidden, and onDismiss runs when the hide job completes,
                // including when that job is cancelled.
                scope.launch {
                    sheetState.hide()
                }.invokeOnCompletion {
                    onDismiss()
                }
                Unit
            }
            // Passes the four slots to SheetState in constructor order.
            4 -> SheetState(
                value0 as Function0<Float>,
                value1 as Function0<Float>,
                value2 as SheetValue,
                value3 as Function1<SheetValue, Boolean>,
            )
            else -> {
                val chain = value0 as NodeChain
                val mode = value3 as EmailMode
                // Both inputs are cast to String when invoked, so the callback receives the
                // current text of each field.
                val firstInput = value1 as State<*>
                val secondInput = value2 as State<*>
                // The chain's buffer carries the submit callback
                (chain.buffer as Function3<EmailMode, String, String, Unit>).invoke(
                    mode,
                    firstInput.value as String,
                    secondInput.value as String,
                )
                Unit
            }
        }
    }
}
