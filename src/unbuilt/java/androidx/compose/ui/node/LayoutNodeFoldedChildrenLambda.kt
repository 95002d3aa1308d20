/*
 * Runs one of eighteen no-argument actions on receiver, chosen by classId, with 0 through 16
 * having their own branches and every other value taking the last one. Each branch casts receiver
 * to the type it needs, so every classId must be paired with a receiver of that type. A branch
 * either changes state on the receiver and returns Unit, or builds and returns a value. No state
 * is kept between calls; everything that changes lives on the receiver, such as layout delegate
 * flags, subcomposition node states, a retained store's composed flag or a dispatch token.
 */
package androidx.compose.ui.node

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.collection.`MutableObjectList$ObjectListMutableList`
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.retain.ManagedRetainedValuesStore
import androidx.compose.runtime.retain.impl.PreconditionsKt
import androidx.compose.ui.focus.FocusTargetNode
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollNode
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.`LayoutNodeSubcompositionsState$NodeState`
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.platform.AndroidPlatformTextInputSession
import androidx.compose.ui.platform.ComposeViewContext
import androidx.compose.ui.platform.DerivedSize
import androidx.compose.ui.platform.`LifecycleRetainedValuesStoreOwner$RetainedValuesStoreEntry`
import androidx.compose.ui.spatial.RectManager
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.compose.ui.unit.DpKt
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.PopupLayout
import androidx.tracing.Trace
import androidx.window.layout.`WindowMetricsCalculator$Companion`
import androidx.window.layout.util.BoundsHelperApi24Impl
import androidx.window.layout.util.BoundsHelperApi30Impl
import androidx.window.layout.util.DensityCompatHelperApi34Impl
import coil3.`ImageLoader$Builder`
import coil3.decode.ImageSourceKt
import com.google.accompanist.drawablepainter.DrawablePainter
import com.google.accompanist.drawablepainter.`DrawablePainter$callback$2$1`
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.AwaitKt

/**
 * Both receiver and classId are fixed when the object is built, so every invoke repeats the same
 * action on the same object.
 */
public class `LayoutNode$_foldedChildren$1`(
    @JvmField val receiver: Any?,
    @JvmField val classId: Byte,
) : Lambda<Any?>(0), Function0<Any?> {
    public final override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> {
                // The measure delegate is always flagged. The lookahead delegate is flagged only
                // when it exists, so nodes outside a lookahead scope are left alone.
                val layoutDelegate =
                    (receiver as LayoutNode).layoutDelegate
                layoutDelegate.measurePassDelegate.childDelegatesDirty = true
                val lookaheadPassDelegate = layoutDelegate.lookaheadPassDelegate
                if (lookaheadPassDelegate != null) {
                    lookaheadPassDelegate.childDelegatesDirty = true
                }

                return Unit
            }

            1 -> {
                val transition = receiver as Transition<*>
                // Returns true only when both the current and the target state are PostExit. An
                // exit that has finished but been retargeted to another state gives false.
                return transition.currentState == EnterExitState.PostExit &&
                        transition.`targetState$delegate`.value == EnterExitState.PostExit
            }

            2 -> {
                val focusTargetNode =
                    receiver as FocusTargetNode
                focusTargetNode.`fetchFocusProperties$ui`()
                return Unit
            }

            3 -> {
                val painter = receiver as VectorPainter
                // Assigning Unit is this branch's whole effect; the value carries no data.
                painter.`drawInvalidation$delegate`.value = Unit
                return Unit
            }

            4 -> return (receiver as NestedScrollDispatcher).scope
            5 -> return (receiver as NestedScrollNode).nestedCoroutineScope
            6 -> {
                val nodeState = receiver as `LayoutNodeSubcompositionsState$NodeState`
                // Only node states whose active flag is false have their composition deactivated,
                // and a null composition is skipped.
                if (!(nodeState.activeState.value as Boolean)) {
                    val composition = nodeState.composition
                    composition?.deactivate()
                }

                return Unit
            }

            7 -> {
                val state = (receiver as SubcomposeLayoutState).state
                val root = state.root
                val foldedChildren = root.`getFoldedChildren$ui`()
                val size = ((foldedChildren as `MutableObjectList$ObjectListMutableList`<*>)
                    .objectList as MutableVector<*>)
                    .size
                // The work is done only when the count of reusable nodes differs from the root's
                // folded children count.
                if (state.reusableCount != size) {
                    // Force recomposition of every node state stored in the map's occupied slots.
                    val map = state.nodeToNodeState
                    val values = map.values
                    val metadata = map.metadata
                    // lastIndex is the index of the final metadata word. A map with fewer than two
                    // words skips the scan entirely.
                    val lastIndex = metadata.size - 2
                    if (lastIndex >= 0) {
                        var i = 0
                        while (true) {
                            var slot = metadata.get(i)
                            // The mask test lets the scan skip a whole word at once; a word whose
                            // masked value equals the constant is passed over without reading its
                            // bytes.
                            if (slot and (slot.inv() shl 7) and -9187201950435737472L != -9187201950435737472L) {
                                // For i below lastIndex, (i - lastIndex).inv() is non-negative, so
                                // ushr 31 gives 0 and bitCount is 8. At i == lastIndex, it is -1,
                                // which gives 1 and a bitCount of 7.
                                val bitCount = 8 - (i - lastIndex).inv().ushr(31)
                                for (j in 0..<bitCount) {
                                    val slotByte = slot and 255L
                                    // A byte below 128 marks a slot whose value is read. Its index
                                    // is i * 8 + j; for example, word 2, byte 3 is values[19].
                                    if (slotByte < 128L) {
                                        val nodeState = values.get((i shl 3) + j) as `LayoutNodeSubcompositionsState$NodeState`
                                        nodeState.forceRecompose = true
                                    }

                                    // Moves the next slot's byte into the low eight bits.
                                    slot = slot shr 8
                                }

                                // A word with fewer than eight slots can only be the last one, so
                                // the scan stops there.
                                if (bitCount != 8) {
                                    break
                                }
                            }

                            if (i == lastIndex) {
                                break
                            } else {
                                ++i
                            }
                        }
                    }

                    // Under a lookahead root a lookahead remeasure is requested, and otherwise a
                    // normal remeasure. In both cases the request is skipped when one is already
                    // pending, so repeated calls do not pile up requests.
                    if (root.lookaheadRoot != null) {
                        if (!root.layoutDelegate.lookaheadMeasurePending) {
                            LayoutNode.`requestLookaheadRemeasure$ui$default`(root, false, 7)
                        }
                    } else if (!root.`getMeasurePending$ui`()) {
                        LayoutNode.`requestRemeasure$ui$default`(root, false, 7)
                    }
                }

                return Unit
            }

            8 -> {
                // Cancels the session's scope with a null cause.
                AwaitKt.cancel((receiver as AndroidPlatformTextInputSession).coroutineScope, null)
                return Unit
            }

            9 -> return Unit
            10 -> {
                val viewContext = receiver as ComposeViewContext
                val view = viewContext.view
                if (IntSize.equals_impl0(0L, 0L)) {
                    val context = view.context
                    var found: Context? = null
                    var current: Context = context

                    // Walks down the chain of wrapped contexts until it finds an Activity,
                    // InputMethodService or Application. It stops with no result at a context that
                    // is not a wrapper or at a null base context.
                    while (true) {
                        if (current !is ContextWrapper) {
                            break
                        }

                        if (current is Activity || current is InputMethodService || current is Application) {
                            found = current
                            break
                        }

                        val wrapper = current as ContextWrapper
                        if (wrapper.getBaseContext() == null) {
                            break
                        }

                        current = wrapper.getBaseContext()
                    }

                    if (found != null) {
                        val calculatorCompat = `WindowMetricsCalculator$Companion`.windowMetricsCalculatorCompat
                        val contextWrapper = found as ContextWrapper
                        val sdkInt = Build.VERSION.SDK_INT
                        // The helper is chosen by SDK level: 34 and up, 30 to 33, or anything
                        // lower.
                        val boundsHelper =
                            if (sdkInt >= 34) {
                                DensityCompatHelperApi34Impl.`INSTANCE$1`
                            } else if (sdkInt >= 30) {
                                BoundsHelperApi30Impl.`INSTANCE$1`
                            } else {
                                BoundsHelperApi24Impl.`INSTANCE$4`
                            }

                        // The pixel size is taken from the window bounds of the context that was
                        // found.
                        val metrics = boundsHelper.currentWindowMetrics(contextWrapper, calculatorCompat.densityCompatHelper)
                        val width = metrics.bounds.width()
                        // Width in the high 32 bits, height in the low 32 bits.
                        val pixelSize = (metrics.bounds.height().toLong() and 0xffffffffL) or (width.toLong() shl 32)
                        // The dp size is converted from that pixel size using the found context's
                        // density.
                        val dpSize = Trace.Density(found).toDpSize_k_rfVVM(
                            ImageSourceKt.toSize_ozmzZPI(pixelSize)
                        )
                        return DerivedSize(pixelSize, dpSize)
                    } else {
                        // With no suitable context, the size comes from the configuration's screen
                        // size in dp, multiplied by the density.
                        val configuration = context.resources.configuration
                        val density = Trace.Density(context)
                        val dpSize = DpKt.DpSize_YgX7TsA(
                            configuration.screenWidthDp.toFloat(),
                            configuration.screenHeightDp.toFloat()
                        )
                        // size holds the width's float bits in the high half and the height's in
                        // the low half. For example, 400 dp at density 2.0 gives 800.0, which
                        // becomes 800 once truncated.
                        val size = density.toSize_XkaWNTQ(dpSize)
                        val width = Float.fromBits((size shr 32).toInt()).toInt()
                        // Truncate the float size and pack it as width (high bits) and height (low bits).
                        val pixelSize = (Float.fromBits((size and 0xffffffffL).toInt()).toInt().toLong() and 0xffffffffL) or
                                (width.toLong() shl 32)
                        return DerivedSize(pixelSize, dpSize)
                    }
                } else {
                    val dpSize = Trace.Density(view.context)
                        .toDpSize_k_rfVVM(ImageSourceKt.toSize_ozmzZPI(0L))
                    // This branch reports a zero pixel size together with its dp conversion.
                    return DerivedSize(0L, dpSize)
                }
            }

            11 -> {
                val entry = receiver as `LifecycleRetainedValuesStoreOwner$RetainedValuesStoreEntry`
                // The store is read from the entry's retained-values holder.
                val store = entry._retainedValuesStore.set as ManagedRetainedValuesStore
                if (!store.isDisposed) {
                    // A store that is already marked as composed throws, so entering composition
                    // twice without leaving in between fails.
                    if (store.isContentComposed) {
                        PreconditionsKt.throwIllegalStateException("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                    }

                    // Unused exited values are purged before the composed flag is set. A disposed
                    // store skips both steps.
                    store.purgeUnusedExitedValues()
                    store.isContentComposed = true
                }

                return Unit
            }

            12 -> {
                val rectManager = receiver as RectManager
                // The token is cleared before the callbacks run. The trace section is closed in
                // finally, so it ends even if a callback throws.
                rectManager.dispatchToken = null as Any?
                android.os.Trace.beginSection("OnPositionedDispatch")

                try {
                    rectManager.dispatchCallbacks()
                } finally {
                    android.os.Trace.endSection()
                }

                return Unit
            }

            13 -> {
                val builder = receiver as `ImageLoader$Builder`
                return (builder.application as View).context.getSystemService("input_method") as InputMethodManager
            }

            14 -> {
                val textInputService = receiver as TextInputServiceAndroid
                // Creates a new input connection on the service's view with the full-editor flag
                // off, so each call returns a new connection.
                return BaseInputConnection(textInputService.view, false)
            }

            15 -> {
                return receiver as Rect
            }

            16 -> {
                val popupLayout = receiver as PopupLayout
                val parentCoordinates: LayoutCoordinates? = popupLayout.parentLayoutCoordinates
                var attachedCoordinates: LayoutCoordinates? = null
                // Only coordinates that are attached count; detached or null parent coordinates
                // leave this null.
                if (parentCoordinates != null && parentCoordinates.`isAttached$1`()) {
                    attachedCoordinates = parentCoordinates
                }

                // True only when the parent coordinates are attached and the popup's content size
                // is known.
                return attachedCoordinates != null && popupLayout.getPopupContentSize_bOM6tXw() != null
            }

            else -> return `DrawablePainter$callback$2$1`(receiver as DrawablePainter)
        }
    }
}
