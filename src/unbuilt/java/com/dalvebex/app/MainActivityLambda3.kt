/*
 * Runs one of six separate callbacks through a single Function1, with classId choosing the body
 * and arg0 to arg3 holding the captured values that body casts back to their real types. Only
 * classIds 1 and 3 have secondary constructors that fix the argument order; every other body is
 * built through the primary constructor, so its args must already match the casts in its branch. A
 * classId paired with args of the wrong types fails with a ClassCastException only when invoke
 * runs. Every body returns Unit except classId 4, which returns a dispose-effect object.
 */
package com.dalvebex.app

import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.InfiniteTransition.TransitionAnimationState
import androidx.compose.animation.core.getDurationScale
import androidx.compose.foundation.gestures.MouseWheelScrollingLogic
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.gestures.isLowScrollingDelta
import androidx.compose.foundation.lazy.grid.LazyGridMeasureResult
import androidx.compose.foundation.lazy.layout.PrefetchHandleProvider.HandleAndRequestImpl
import androidx.compose.foundation.text.`CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.input.internal.selection.TextFieldSelectionState
import androidx.compose.foundation.text.input.internal.selection.TextToolbarState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession
import com.dalvebex.app.data.call.WebRtcSessionLambda0
import com.dalvebex.app.ui.chat.ChatScreenLambda15
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// Several merged lambdas; classId selects which body runs.
class MainActivityLambda3(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val classId: Byte
) : Function1<Any?, Any?> {

    /**
     * Transition is stored as arg0 and state as arg1, the reverse of the parameter order, and body
     * 1 reads them back in that swapped order.
     */
    constructor(
        state: MutableState<*>,
        transition: InfiniteTransition,
        ref: Ref.FloatRef,
        scope: CoroutineScope
    ) : this(transition, state, ref, scope, 1)

    /**
     * The grid measure result is kept as arg3; body 3 reads arg0 as a nullable mutable list of
     * Int.
     */
    constructor(
        itemSizes: ArrayList<*>,
        ref: Ref.IntRef,
        items: List<*>,
        index: Int,
        result: LazyGridMeasureResult
    ) : this(itemSizes, ref, items, result, 3)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(arg: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val application = arg0 as NearbyApplication
                val profileUserId = arg1 as MutableState<Any?>
                val pendingSelection = arg2 as MutableState<Any?>
                val selectedTab = arg3 as MutableState<Any?>
                // The argument is a user id as Long, compared against the id in the application's
                // token store.
                val user = arg as Long
                val currentUserId = application.tokenStore.getUserId()
                // With no stored user id, every id counts as another user's profile and is simply
                // opened.
                if (currentUserId == null || user != currentUserId) {
                    profileUserId.value = user
                } else {
                    // Own profile: clear the selection and switch to settings
                    profileUserId.value = null
                    pendingSelection.value = null
                    selectedTab.value = NearbyTab.SETTINGS
                }
                return Unit
            }
            1 -> {
                val state = arg1 as State<*>
                val transition = arg0 as InfiniteTransition
                val scale = arg2 as Ref.FloatRef
                val scope = arg3 as CoroutineScope
                val l = arg as Long
                // When the state holds another State, that inner value replaces the frame time
                // when play time is computed, while the transition start time still comes from the
                // frame time.
                val overrideTime = state.value as State<*>?
                val actualStartTime = if (overrideTime != null) (overrideTime.value as Number).toLong() else l
                val animations = transition._animations
                // Restart on the first frame or when the duration scale changed
                if (transition.startTimeNanos == Long.MIN_VALUE || scale.element != getDurationScale(scope.coroutineContext)) {
                    // Restarting makes every animation take a new offset on its next frame, so
                    // each one restarts from local time zero.
                    transition.startTimeNanos = l
                    animations.forEach { it.startOnTheNextFrame = true }
                    scale.element = getDurationScale(scope.coroutineContext)
                }

                val s = scale.element
                // A duration scale of zero snaps every animation to its target value, marks it to
                // restart and leaves isRunning unchanged.
                if (s == 0f) {
                    animations.forEach {
                        val anim = it as TransitionAnimationState<Any?, *>
                        anim.value = anim.animation.mutableTargetValue
                        anim.startOnTheNextFrame = true
                    }
                } else {
                    // Elapsed time is divided by the scale, for example 3_000_000 minus 1_000_000
                    // at scale 2 gives a play time of 1_000_000 ns.
                    val playTime = ((actualStartTime - transition.startTimeNanos) / s).toLong()
                    var allFinished = true
                    animations.forEach {
                        val anim = it as TransitionAnimationState<Any?, *>
                        var isFinished = anim.isFinished
                        if (!isFinished) {
                            anim.`this$0`.refreshChildNeeded = false
                            if (anim.startOnTheNextFrame) {
                                anim.startOnTheNextFrame = false
                                // The first frame after a restart records the current play time as
                                // the offset, so local time starts at zero for that animation.
                                anim.playTimeNanosOffset = playTime
                            }
                            // For example, play time 1_500_000 with offset 1_000_000 samples the
                            // animation at 500_000 ns.
                            val localPlayTime = playTime - anim.playTimeNanosOffset
                            anim.value = anim.animation.getValueFromNanos(localPlayTime)
                            isFinished = anim.animation.isFinishedFromNanos(localPlayTime)
                            anim.isFinished = isFinished
                        }
                        if (!isFinished) {
                            allFinished = false
                        }
                    }
                    // The transition keeps running while at least one animation is unfinished;
                    // finished ones are skipped but still count as done.
                    transition.isRunning = !allFinished
                }
                return Unit
            }
            2 -> {
                val consumedDelta = arg0 as Ref.FloatRef
                val logic = arg1 as MouseWheelScrollingLogic
                val scrollScope = arg2 as `ScrollingLogic$nestedScrollScope$1`
                val onScrollChanged = arg3 as ChatScreenLambda15
                val animationScope = arg as AnimationScope<*, *>

                // The animated value is the total scroll so far, so subtracting what was already
                // consumed gives this frame's step, for example 30 minus 20 gives 10.
                val delta = (animationScope.value as Number).toFloat() - consumedDelta.element

                // Negligible steps skip dispatch entirely, but the scroll-changed callback below
                // still runs.
                if (!isLowScrollingDelta(delta)) {
                    // The dispatch returns how much was consumed, and a non-negligible remainder
                    // stops the animation without adding this step to the consumed total.
                    val stillToConsume = delta - logic.dispatchMouseWheelScroll(scrollScope, delta)
                    if (!isLowScrollingDelta(stillToConsume)) {
                        animationScope.cancelAnimation()
                        return Unit
                    }
                    // The consumed total only grows when the whole step was taken.
                    consumedDelta.element += delta
                }
                // A true result from the callback, given the consumed total, ends the animation.
                if (onScrollChanged.invoke(consumedDelta.element) as Boolean) {
                    animationScope.cancelAnimation()
                }
                return Unit
            }
            3 -> {
                val targetSumList = arg0 as MutableList<Int>?
                val beginForLoop = arg1 as Ref.IntRef
                val items = arg2 as List<*>
                val result = arg3 as LazyGridMeasureResult
                val handleAndRequest = arg as HandleAndRequestImpl

                // Sum of the main-axis sizes of all precomposed placeables
                val placeablesCount = handleAndRequest.precomposeHandle?.placeablesCount ?: 0
                var sizeSum = 0
                // A missing precompose handle yields a count of zero and a size of zero, so the
                // sum is then 0.
                for (i in 0 until placeablesCount) {
                    val handle = handleAndRequest.precomposeHandle
                    // Vertical grids add heights and other orientations add widths, for example
                    // heights 40 and 60 give 100.
                    val size = if (result.orientation == Orientation.Vertical) {
                        handle?.getSize(i)?.height ?: 0
                    } else {
                        handle?.getSize(i)?.width ?: 0
                    }
                    sizeSum += size
                }

                // With no list, the sum is computed but not recorded.
                targetSumList?.add(sizeSum)

                // The counter advances once per call and stops at items.size, so it never exceeds
                // it.
                if (beginForLoop.element != items.size) {
                    beginForLoop.element++
                }
                return Unit
            }
            4 -> {
                val state = arg0 as LegacyTextFieldState
                val inputSessionOwner = arg1 as TextInputService
                val value = arg2 as TextFieldValue
                val imeOptions = arg3 as ImeOptions

                // An unfocused field starts no input session and only returns the dispose object.
                if (state.hasFocus) {
                    val handleEvent = state.processor
                    val onValueChange = state.onValueChange
                    val onImeActionPerformed = state.onImeActionPerformed
                    // The session reference starts empty because the edit-command callback handed
                    // to startInput is built before the session exists, and it is filled in once
                    // the session is created.
                    val sessionRef = Ref.ObjectRef<TextInputSession>()
                    val onEditCommand = WebRtcSessionLambda0(handleEvent, onValueChange, sessionRef, 6)
                    val platformTextInputService = inputSessionOwner.platformTextInputService
                    platformTextInputService.startInput(value, imeOptions, onEditCommand, onImeActionPerformed)
                    val inputSession = TextInputSession(inputSessionOwner, platformTextInputService)
                    // The new session is recorded both as the service's current session and on the
                    // field state.
                    inputSessionOwner._currentInputSession.set(inputSession)
                    sessionRef.element = inputSession
                    state.inputSession = inputSession
                }

                return `CoreTextFieldKt$CoreTextField$lambda$18$0$$inlined$onDispose$1`()
            }
            else -> {
                val onTextContextMenuOpen = arg0 as Function0<*>
                val onCloseAndToolbarClick = arg1 as Function0<*>?
                val selectionState = arg2 as TextFieldSelectionState
                val toolbarStateForUpdate = arg3 as TextToolbarState
                val session = arg as TextContextMenuSession

                // The open callback always runs first, whether or not the session is then closed.
                onTextContextMenuOpen.invoke()

                // With no close callback the session is always closed; otherwise the callback's
                // Boolean decides.
                val shouldClose = if (onCloseAndToolbarClick != null) onCloseAndToolbarClick.invoke() as Boolean else true
                if (shouldClose) {
                    session.close()
                }

                // The toolbar state is assigned on every call, whether or not the session was
                // closed.
                selectionState.textToolbarState = toolbarStateForUpdate
                return Unit
            }
        }
    }
}
