/*
 * Packs eleven unrelated three-argument callbacks into one class. The constructor stores a small
 * selector and one captured object, and invoke switches on the selector, then casts the captured
 * object and the arguments to the types that branch expects. The composable branches (0, 6 and 7)
 * take the composer as their second argument and its changed flags as their third, and they either
 * emit a Text or skip their group. The other branches serve text-field measuring, semantics
 * selection requests, pointer input, a magnifier modifier, a throwable callback, and mutex or
 * semaphore release. Each selector must be paired with the matching captured type, or the casts
 * throw ClassCastException.
 */
package com.dalvebex.app.ui.chat

import androidx.collection.`ObjectListKt$$ExternalSyntheticOutline0`
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.pager.`PagerDefaults$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.input.TextFieldCharSequence
import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifierNode
import androidx.compose.foundation.text.input.internal.TextFieldDecoratorModifierNode
import androidx.compose.foundation.text.input.internal.TextLayoutState
import androidx.compose.foundation.text.input.internal.TransformedTextFieldState
import androidx.compose.foundation.text.input.internal.selection.TextToolbarState
import androidx.compose.foundation.text.selection.SelectionMagnifierKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.selection.`TextFieldSelectionManager_androidKt$$ExternalSyntheticLambda4`
import androidx.compose.material3.`BadgeKt$$ExternalSyntheticLambda1`
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.text.ParagraphKt
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.ConstraintsKt
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import coil3.compose.AsyncImageKt
import coil3.disk.`DiskLruCache$$ExternalSyntheticLambda0`
import com.dalvebex.app.MainActivityLambda2
import com.dalvebex.app.data.network.dto.ProfileResponse
import com.dalvebex.app.ui.profile.EmailMode
import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl
import net.nearbyapp.R

/**
 * Shared three-argument lambda; [classId] selects which body runs and [captured] holds its captured value.
 */
class ChatScreenLambda18 : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Selector read by invoke. Values 0 through 9 pick a specific branch, and any other value
     * falls through to the semaphore release branch.
     */
    @JvmField
    val classId: Byte

    /**
     * Single captured object. Its runtime type must match the branch chosen by classId.
     */
    @JvmField
    val captured: Any?

    constructor(impl: MutexImpl, owner: MutexImpl.CancellableContinuationWithOwner) {
        // Fixes the selector to the mutex cancellation branch and keeps only the mutex.
        classId = 9
        captured = impl
    }

    /**
     * Used for every other branch: the caller supplies both the captured value and its selector.
     */
    constructor(captured: Any?, classId: Byte) {
        this.classId = classId
        this.captured = captured
    }

    /**
     * The three arguments mean different things in each branch. The result is Unit, except for
     * branch 2 (the layout result), branches 3 and 4 (a Boolean) and branch 5 (a Modifier).
     */
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        return when (classId.toInt()) {
            0 -> {
                // Delete action label, with the selected count when anything is selected
                val state = captured as ChatUiState
                val composer = second as GapComposer
                val intValue = third as Int
                // For flags 16, (16 and 0x11) is 16 and bit 0 is clear, so shouldExecute gets 0
                // and false and the composer may skip. Any other changed bit makes the second
                // argument true.
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // The suffix is empty when selectedIds is empty; otherwise it is built from
                    // the selection size between the " (" and ")" delimiters.
                    TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(R.string.chat_delete, composer)
                            + (if (state.selectedIds.isEmpty()) ""
                            else `ObjectListKt$$ExternalSyntheticOutline0`.m(state.selectedIds.size, " (", ")")), null,
                            0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                } else {
                    // Skipping keeps the previously emitted Text when the inputs are unchanged.
                    composer.skipToGroupEnd()
                }
                Unit
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val function = captured as (Offset) -> Unit
                // Only the second argument is used; the first and third are ignored.
                val change = second as PointerInputChange
                val position = change.position
                // Forwards the pointer position of the change to the captured callback.
                function.invoke(Offset(position))
                Unit
            }
            2 -> {
                // Measures the text field with at least the single-line minimum height
                val state = captured as TextLayoutState
                val scope = first as MeasureScope
                // Asks for any width, unbounded height and at least the single-line minimum in
                // pixels, then coerces that into the incoming constraints. For example, an
                // incoming height range of 0..500 and a 56 px minimum give 56..500. With an
                // incoming maximum of 40, both bounds clamp to 40.
                val placeable = (second as Measurable)
                        .measure_BRTryo0(ConstraintsKt.constrain_N9IONVI((third as Constraints).value,
                        ConstraintsKt.Constraints(0, Int.MAX_VALUE,
                        scope.roundToPx_0680j_4((state.`minHeightForSingleLineField$delegate`.value as Dp).value),
                        Int.MAX_VALUE)))
                val width = placeable.width
                val height = placeable.height
                // The layout takes exactly the child's measured size, and the captured placeable
                // lambda places the child.
                val lambda = `BadgeKt$$ExternalSyntheticLambda1`(placeable, 7.toByte())
                scope.layout(width, height, emptyMap(), lambda)
            }
            3 -> {
                // Semantics selection request; positions are transformed unless relativeToOriginal is set
                val node = captured as CoreTextFieldSemanticsModifierNode
                // The arguments are start, end, and whether these offsets refer to the
                // untransformed text.
                var start = first as Int
                var end = second as Int
                val relativeToOriginal = third as Boolean
                var handled = true
                // Visual offsets are mapped back to the original text, so the bounds check and the
                // new TextFieldValue both use original positions.
                if (!relativeToOriginal) {
                    start = node.offsetMapping.transformedToOriginal(start)
                }
                if (!relativeToOriginal) {
                    end = node.offsetMapping.transformedToOriginal(end)
                }
                if (node.enabled) {
                    val selection = node.value.selection
                    val i = TextRange.`$r8$clinit`
                    // The selection packs start in its high 32 bits and end in its low 32 bits. A
                    // request equal to the current selection changes nothing and returns false.
                    if (start != (selection shr 32).toInt() || end != (0xffffffffL and selection).toInt()) {
                        val min = Math.min(start, end)
                        val state = HandleState.None
                        // Both ends must lie between 0 and the text length. For text of length 5,
                        // (2, 5) is accepted, while (-1, 3) and (2, 6) are rejected.
                        if (min >= 0 && Math.max(start, end) <= node.value.annotatedString.text.length) {
                            // A non-empty visual selection enters selection mode. A collapsed or
                            // original-relative selection hides the floating toolbar and the
                            // handles instead.
                            if (!relativeToOriginal && start != end) {
                                node.manager.`enterSelectionMode$foundation`(true)
                            } else {
                                val manager = node.manager
                                manager.updateFloatingToolbar(false)
                                manager.setHandleState(state)
                            }
                            // Pushes the new selection through onValueChange with the same text
                            // and a null composition.
                            node.state.onValueChange.invoke(TextFieldValue(node.value.annotatedString,
                                    ParagraphKt.TextRange(start, end), null))
                        } else {
                            // Out-of-range request: the toolbar and handles are cleared and the
                            // request reports failure.
                            val manager = node.manager
                            manager.updateFloatingToolbar(false)
                            manager.setHandleState(state)
                            handled = false
                        }
                    } else {
                        handled = false
                    }
                } else {
                    handled = false
                }
                // True only when the node is enabled, the request differs from the current
                // selection, and both ends are in range.
                handled
            }
            4 -> {
                val node = captured as TextFieldDecoratorModifierNode
                val start = first as Int
                val end = second as Int
                val relativeToOriginal = third as Boolean
                val textFieldState: TransformedTextFieldState = node.textFieldState
                // Uses the untransformed or the visual text, so the bounds check uses the same
                // coordinate space as the offsets.
                val sequence: TextFieldCharSequence = if (relativeToOriginal) {
                    textFieldState.textFieldState.`getValue$foundation`()
                } else {
                    textFieldState.visualText
                }
                val selection = sequence.selection
                // Disabled or out-of-range requests return false. Unlike branch 3, an in-range
                // request equal to the current selection still returns true.
                if (node.enabled && Math.min(start, end) >= 0
                        && Math.max(start, end) <= sequence.text.length) {
                    val i = TextRange.`$r8$clinit`
                    if (start != (selection shr 32).toInt() || end != (0xffffffffL and selection).toInt()) {
                        val range = ParagraphKt.TextRange(start, end)
                        if (!relativeToOriginal && start != end) {
                            // A non-empty visual range shows the selection toolbar; any other
                            // range hides it.
                            node.textFieldSelectionState.setTextToolbarState(TextToolbarState.Selection)
                        } else {
                            node.textFieldSelectionState.setTextToolbarState(TextToolbarState.None)
                        }
                        val targetState = node.textFieldState
                        // Applies the range in the same coordinate space that was checked above.
                        if (relativeToOriginal) {
                            targetState.selectUntransformedCharsIn_5zc_tL8(range)
                        } else {
                            targetState.selectCharsIn_5zc_tL8(range)
                        }
                    }
                    true
                } else {
                    false
                }
            }
            5 -> {
                val manager = captured as TextFieldSelectionManager
                val modifier = first as Modifier
                val composer = second as GapComposer
                // The three remembered slots inside this group are read in a fixed order, which
                // must stay the same on every composition.
                composer.startReplaceGroup(1980580247)
                val density = composer.consume(CompositionLocalsKt.LocalDensity) as Density
                var rememberedState = composer.rememberedValue()
                val policy = Composer.Companion.Empty
                // On first composition, stores a zero IntSize state that both callbacks below
                // share.
                if (rememberedState === policy) {
                    rememberedState = Updater.`mutableStateOf$default`(IntSize(0L))
                    composer.updateRememberedValue(rememberedState)
                }
                val state = rememberedState as MutableState<*>
                val changedInstance = composer.changedInstance(manager)
                var rememberedFunction0 = composer.rememberedValue()
                // Recreated when the manager instance changes, so the callback always reads the
                // current manager.
                if (changedInstance || rememberedFunction0 === policy) {
                    rememberedFunction0 = MainActivityLambda2(manager, state, 16.toByte())
                    composer.updateRememberedValue(rememberedFunction0)
                }
                val function = rememberedFunction0 as Function0<*>
                val changed = composer.changed(density)
                var rememberedFunction1 = composer.rememberedValue()
                // Recreated when the density changes, because this callback captures it.
                if (changed || rememberedFunction1 === policy) {
                    rememberedFunction1 = `TextFieldSelectionManager_androidKt$$ExternalSyntheticLambda4`(density, state, 0.toByte())
                    composer.updateRememberedValue(rememberedFunction1)
                }
                val function1 = rememberedFunction1 as Function1<*, *>
                val unspecifiedVector: AnimationVector2D = SelectionMagnifierKt.UnspecifiedAnimationVector2D
                // Wraps the incoming modifier in a composed modifier built from both remembered
                // callbacks.
                val composedModifier = AbsoluteAlignment.`composed$default`(modifier,
                        `PagerDefaults$$ExternalSyntheticLambda0`(function, function1, 3.toByte()))
                // Closes the replace group opened above before the modifier is returned.
                composer.end(false)
                composedModifier
            }
            6 -> {
                val mode = captured as EmailMode
                val composer = second as GapComposer
                val intValue = third as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // BIND shows the bind label; any other mode shows the recover label.
                    TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(if (mode == EmailMode.BIND) R.string.bind
                            else R.string.recover, composer), null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null,
                            composer, 0, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            7 -> {
                val response = captured as ProfileResponse
                val composer = second as GapComposer
                val intValue = third as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    // The label flips with blockedByMe and is tinted with the theme's error
                    // colour.
                    TextKt.Text_Nvy7gAk(AsyncImageKt.stringResource(if (response.blockedByMe)
                            R.string.action_unblock else R.string.action_block, composer), null,
                            (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).error, 0L, null, 0L,
                            null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262138)
                } else {
                    composer.skipToGroupEnd()
                }
                Unit
            }
            8 -> {
                val lambda = captured as `DiskLruCache$$ExternalSyntheticLambda0`
                val e = first as Throwable
                // Forwards the throwable to the captured lambda; the other arguments are ignored.
                lambda.invoke(e)
                Unit
            }
            9 -> {
                // Cancellation handler of a mutex waiter: clears the owner and unlocks
                val impl = captured as MutexImpl
                // Resets the owner field before unlocking, so the mutex has no owner once the
                // waiter is cancelled.
                MutexImpl.`owner$volatile$FU`.set(impl, null)
                impl.unlock(null)
                Unit
            }
            else -> {
                // Any selector not matched above releases a permit of the captured semaphore.
                val impl = captured as SemaphoreAndMutexImpl
                impl.release()
                Unit
            }
        }
    }
}
