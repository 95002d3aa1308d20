/*
 * Holds one function object that stands for many small callbacks. Each instance carries two
 * captured values and a classId, and invoke picks the body for that classId. The bodies cover QR
 * scan results, window insets, snapshot flow bookkeeping, recomposer shutdown, chat and profile
 * list building, animation layers, upload progress and serializer descriptors.
 * Instances can build one another: classId 3 creates a classId 4 instance to draw an outline, so
 * the captured values must match the casts each branch expects.
 */
package com.dalvebex.app

import android.content.ClipData
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.collection.MutableScatterSet
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.layout.ExcludeInsets
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.material3.TooltipStateImpl
import androidx.compose.material3.internal.MutableWindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MultiSubscriptionSnapshotFlowManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.NodeChain
import androidx.compose.ui.node.`NodeChainKt$fillVector$1`
import androidx.media3.ui.`PlayerView$$ExternalSyntheticLambda1`
import coil3.compose.`AsyncImagePainter$$ExternalSyntheticLambda0`
import coil3.network.`NetworkFetcher$fetch$2`
import com.journeyapps.barcodescanner.ScanIntentResult
import com.dalvebex.app.data.call.CallManager
import com.dalvebex.app.ui.chat.`ChatListScreenKt$ChatListScreen$lambda$6$0$$inlined$items$default$4`
import com.dalvebex.app.ui.chat.ChatListUiState
import com.dalvebex.app.ui.chat.`ChatScreenKt$ChatScreen$lambda$39$0$0$$inlined$items$default$3`
import com.dalvebex.app.ui.chat.`ChatScreenKt$ChatScreen$lambda$39$4$0$$inlined$items$default$5`
import com.dalvebex.app.ui.chat.ConversationRow
import com.dalvebex.app.ui.nearby.NearbyScreenKt
import com.dalvebex.app.ui.nearby.NearbyUiState
import com.dalvebex.app.ui.nearby.NearbyViewModel
import com.dalvebex.app.ui.profile.`MyProfileScreenKt$$ExternalSyntheticLambda4`
import com.dalvebex.app.ui.profile.MyProfileUiState
import com.dalvebex.app.ui.profile.MyProfileViewModel
import com.dalvebex.app.ui.profile.QrCodeKt
import com.dalvebex.app.ui.video.ComposeState.Ready
import com.dalvebex.app.ui.video.ComposeState.Uploading
import com.dalvebex.app.ui.video.VideosUiState
import com.dalvebex.app.ui.video.VideosViewModel
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.`InstantKt$$ExternalSyntheticLambda0`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import net.nearbyapp.R
import okhttp3.Dispatcher
import org.webrtc.PeerConnection

/**
 * Implements Function1 so one class can be passed wherever a single-argument callback is needed.
 * The meaning of first and second depends on classId, and a mismatch fails with a
 * ClassCastException at the first cast of the branch.
 */
class MainActivityLambda4(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val classId: Byte) : Function1<Any?, Any?> {

    // Takes the captured values in reverse order; the flag only tells this constructor apart.
    constructor(second: Any?, first: Any?, classId: Byte, swapped: Boolean) : this(first, second, classId)

    /**
     * arg is the callback argument and is cast per branch. Branches 3, 11 and 12 return a real
     * value; every other branch returns Unit. Any classId above 20 falls into the serializer
     * branch at the end.
     */
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0.toByte() -> {
                val function = first as Function1<Any?, Any?>
                val context = second as Context
                val scanIntentResult = arg as ScanIntentResult
                val contents = scanIntentResult.contents
                // A scan with no contents, such as a cancelled scan, does nothing: no callback and
                // no toast.
                if (contents != null) {
                    // Turns the scanned payload into a user id, or null when it is not one of ours
                    val userId = parse(contents)
                    // A length of 0 is Toast.LENGTH_SHORT. The toast only appears when the payload
                    // is present but does not parse to a user id.
                    if (userId != null) function.invoke(userId) else Toast.makeText(context, R.string.scan_not_nearby, 0).show()
                }
                return Unit
            }

            1.toByte() -> {
                val mutableWindowInsets = first as MutableWindowInsets
                val windowInsets = second as WindowInsets
                val windowInsets2 = arg as WindowInsets
                // The new insets are the captured insets with the incoming ones excluded, and
                // writing them into the mutable holder updates anyone reading it.
                mutableWindowInsets.insets = ExcludeInsets(windowInsets, windowInsets2)
                return Unit
            }

            2.toByte() -> {
                val coroutineScope = first as CoroutineScope
                val tooltipStateImpl = second as TooltipStateImpl
                val focusStateImpl = arg as FocusStateImpl
                // Starts a coroutine in the captured scope using the focus state and tooltip
                // state. The launch returns at once, so invoke does not wait for it.
                coroutineScope.launch(
                    block = `NetworkFetcher$fetch$2`(focusStateImpl, tooltipStateImpl, null, 18) as suspend CoroutineScope.() -> Unit
                )
                return Unit
            }

            3.toByte() -> {
                val shape = first as Shape
                val colorProducer = second as ColorProducer
                val cacheDrawScope = arg as CacheDrawScope
                // The outline is computed from the cache scope's current size and layout
                // direction, so it is rebuilt only when that cache is invalidated.
                val outline = shape.createOutline(cacheDrawScope.size, cacheDrawScope.layoutDirection, cacheDrawScope)
                // Captures the outline and color producer in a classId 4 instance, which does the
                // actual drawing on each draw pass.
                val outlineDrawer = MainActivityLambda4(outline, colorProducer, 4)
                return cacheDrawScope.onDrawWithContent(
                    `NodeChainKt$fillVector$1`(outlineDrawer, 5) as ContentDrawScope.() -> Unit
                )
            }

            4.toByte() -> {
                val outline = first as Outline
                val colorProducer = second as ColorProducer
                val drawScope = arg as DrawScope
                // The color producer is called on every draw, so a color change does not require
                // rebuilding the outline.
                drawScope.drawOutline(outline, colorProducer())
                return Unit
            }

            5.toByte() -> {
                val multiSubscriptionSnapshotFlowManager = first as MultiSubscriptionSnapshotFlowManager
                val sendChannel = second as SendChannel<Any?>
                // Subscription changes are queued in pendingChanges as an Add of this state object
                // and channel, not applied directly.
                multiSubscriptionSnapshotFlowManager.pendingChanges.add(MultiSubscriptionSnapshotFlowManager.Add(arg, sendChannel))
                return Unit
            }

            6.toByte() -> {
                val set = first as Set<*>
                val ssfManager = second as MultiSubscriptionSnapshotFlowManager
                // Only objects in the captured changed set are considered. A changed object with
                // no subscription is skipped.
                if (set.contains(arg)) {
                    val subscriptions = ssfManager.subscriptions
                    val toNotify = ssfManager.toNotify
                    val subscription = subscriptions.get(arg)
                    if (subscription != null) {
                        // A state object holds either a single channel or a set of them
                        if (subscription is MutableScatterSet<*>) {
                            subscription.forEach { channel ->
                                toNotify.add(channel as SendChannel<Any?>)
                            }
                        } else toNotify.add(subscription as SendChannel<Any?>)
                    }
                }
                return Unit
            }

            7.toByte() -> {
                val compositionImpl = first as CompositionImpl
                val set = second as MutableScatterSet<Any?>?
                compositionImpl.recordWriteOf(arg)
                set?.add(arg)
                return Unit
            }

            8.toByte() -> {
                val recomposer = first as Recomposer
                val cause = second as Throwable?
                val cause2 = arg as Throwable?
                synchronized(recomposer.stateLock) {
                    // When both causes are present, the second is attached to the first as
                    // suppressed, unless it is a CancellationException, which is dropped. The
                    // first cause is always the one stored, even if it is null.
                    if (cause != null && cause2 != null) {
                        var th: Throwable? = cause2
                        if (cause2 is CancellationException) {
                            th = null
                        }
                        if (th != null) {
                            cause.addSuppressed(th)
                        }
                    }
                    recomposer.closeCause = cause
                    recomposer._state.value = Recomposer.State.ShutDown
                }
                return Unit
            }

            9.toByte() -> {
                val chatListState = first as MutableState<ChatListUiState>
                val openChatState = second as MutableState<Any?>
                val peerUserId = arg as Long
                val listValue = chatListState.value
                val conversations = listValue.conversations
                val iterator = conversations.iterator()
                var row: ConversationRow? = null
                // Linear scan that stops at the first conversation whose peer id matches, so with
                // duplicate rows the earliest one wins.
                while (iterator.hasNext()) {
                    val next = iterator.next() as ConversationRow
                    if (next.summary.peerUserId == peerUserId) {
                        row = next
                        break
                    }
                }
                var nickname: String? = row?.nickname
                // Falls back to the id as text when no row matches or its nickname is null. For
                // example, peer 42 opens a chat titled "42".
                if (nickname == null) nickname = peerUserId.toString()
                openChatState.value = OpenChat(peerUserId, nickname)
                return Unit
            }

            10.toByte() -> {
                val myProfileViewModel = first as MyProfileViewModel
                val nearbyViewModel = second as NearbyViewModel
                val boolValue = arg as Boolean
                // Passes the new stealth flag together with a MainActivityRefreshAction callback
                // built around the nearby view model.
                myProfileViewModel.setStealthMode(boolValue, MainActivityRefreshAction(nearbyViewModel, 1))
                return Unit
            }

            11.toByte() -> {
                val callManager = first as CallManager
                val connId = second as String
                val newState = arg as PeerConnection.IceConnectionState
                // Hands the ICE state change to CallManager for the captured connection id and
                // returns whatever it returns.
                return CallManager.onIceConnectionStateChanged(callManager, connId, newState)
            }

            // 12, the pasted-image copy, is built as PastedImageReceiver.handleItem.

            13.toByte() -> {
                val function0 = first as Function0<Unit>
                val state = second as MutableState<Boolean>
                val checked = arg as Boolean
                // Stores the inverse of the incoming value. The captured action runs only when the
                // value is true, so checked true sets the state to false and then runs the action.
                state.value = !checked
                if (checked) {
                    function0.invoke()
                }
                return Unit
            }

            14.toByte() -> {
                val scale = first as Animatable<Float, AnimationVector1D>
                val animatable = second as Animatable<Offset, AnimationVector2D>
                val scope = arg as ReusableGraphicsLayerScope
                // One animated float drives both axes, giving uniform scaling. The offset
                // animation supplies the translation in pixels.
                scope.scaleX = scale.value
                scope.scaleY = scale.value
                scope.translationX = animatable.value.x
                scope.translationY = animatable.value.y
                return Unit
            }

            15.toByte() -> {
                val onSubmit = first as Function1<Any?, Any?>
                val textState = second as MutableState<String>
                // The argument is ignored, and the current text is parsed as a Long. "42" submits
                // 42L, while "", "4a" or a value beyond Long range submits nothing.
                textState.value.toLongOrNull()?.let { onSubmit.invoke(it) }
                return Unit
            }

            16.toByte() -> {
                val nearbyUiState = second as NearbyUiState
                val onUserClick = first as Function1<Any?, Any?>
                val intervalContent = arg as LazyListIntervalContent
                val users = nearbyUiState.users
                val userKey = `AsyncImagePainter$$ExternalSyntheticLambda0`(29)
                // Adds one lazy item per user, each with a key, a content type and composable
                // content that receives the click callback.
                intervalContent.items(
                    users.size,
                    `Latch$await$2$2`(userKey, users, 11) as (Int) -> Any,
                    `ChatScreenKt$ChatScreen$lambda$39$0$0$$inlined$items$default$3`(users, 3) as (Int) -> Any?,
                    ComposableLambdaImpl(
                        802480018,
                        true,
                        `ChatScreenKt$ChatScreen$lambda$39$4$0$$inlined$items$default$5`(users, onUserClick, 1)
                    ) as @Composable LazyItemScope.(Int) -> Unit
                )
                // The loading row is appended after all users, so it shows at the bottom only
                // while more are being loaded.
                if (nearbyUiState.loadingMore) {
                    intervalContent.item(content = NearbyScreenKt.`lambda$1837555779`)
                }
                return Unit
            }

            17.toByte() -> {
                val myProfileUiState = first as MyProfileUiState
                val nodeChain = second as NodeChain
                val intervalContent = arg as LazyListIntervalContent
                val friendRequests = myProfileUiState.friendRequests
                val friends = myProfileUiState.friends
                // The requests header and request rows are added only when at least one friend
                // request exists.
                if (friendRequests.isNotEmpty()) {
                    intervalContent.item(content = QrCodeKt.`_lambda$_2098713198`)
                    val requestKey = `InstantKt$$ExternalSyntheticLambda0`(1)
                    intervalContent.items(
                        friendRequests.size,
                        `Latch$await$2$2`(requestKey, friendRequests, 12) as (Int) -> Any,
                        `ChatScreenKt$ChatScreen$lambda$39$0$0$$inlined$items$default$3`(friendRequests, 4) as (Int) -> Any?,
                        ComposableLambdaImpl(
                            802480018,
                            true,
                            `ChatListScreenKt$ChatListScreen$lambda$6$0$$inlined$items$default$4`(friendRequests, myProfileUiState, nodeChain, 1)
                        ) as @Composable LazyItemScope.(Int) -> Unit
                    )
                }
                // This item is always added, between the requests and the friends, whatever the
                // list sizes.
                intervalContent.item(
                    content = ComposableLambdaImpl(
                        -1710603443,
                        true,
                        `MyProfileScreenKt$$ExternalSyntheticLambda4`(myProfileUiState, 2)
                    ) as @Composable LazyItemScope.() -> Unit
                )
                // An empty friends list gets a placeholder item. The items call below then adds
                // zero rows.
                if (friends.isEmpty()) {
                    intervalContent.item(content = QrCodeKt.`_lambda$_1824201413`)
                }
                val friendKey = `InstantKt$$ExternalSyntheticLambda0`(2)
                intervalContent.items(
                    friends.size,
                    `Latch$await$2$2`(friendKey, friends, 13) as (Int) -> Any,
                    `ChatScreenKt$ChatScreen$lambda$39$0$0$$inlined$items$default$3`(friends, 5) as (Int) -> Any?,
                    ComposableLambdaImpl(
                        802480018,
                        true,
                        `ChatScreenKt$ChatScreen$lambda$39$4$0$$inlined$items$default$5`(friends, nodeChain, 2)
                    ) as @Composable LazyItemScope.(Int) -> Unit
                )
                return Unit
            }

            18.toByte() -> {
                val dispatcher = first as Dispatcher
                val mutableState = second as MutableState<Boolean>
                val uri = arg as Uri
                // Clears the flag before invoking the callback with the chosen uri.
                mutableState.value = false
                (dispatcher.executorServiceOrNull as Function1<Any?, Any?>).invoke(uri)
                return Unit
            }

            19.toByte() -> {
                val videosViewModel = first as VideosViewModel
                val ready = second as Ready
                val floatValue = arg as Float
                val uiState = videosViewModel._uiState
                // Only an upload still in progress gets its progress updated
                do {
                    val current = uiState.value
                    var next: VideosUiState = current
                    if (next.compose is Uploading) {
                        next = next.copy(compose = Uploading(ready.video, floatValue))
                    }
                } while (!uiState.compareAndSet(current, next))
                return Unit
            }

            20.toByte() -> {
                val handlerContext = first as HandlerContext
                val callback = second as `PlayerView$$ExternalSyntheticLambda1`
                // Removes any pending post of this callback from the handler's queue. If none is
                // queued, nothing happens.
                handlerContext.handler.removeCallbacks(callback)
                return Unit
            }

            else -> {
                val keySerializer = first as KSerializer<*>
                val valueSerializer = second as KSerializer<*>
                val builder = arg as ClassSerialDescriptorBuilder
                // Describes a two-element structure in a fixed order, "key" and then "value", each
                // using its own serializer's descriptor.
                builder.element("key", keySerializer.descriptor)
                builder.element("value", valueSerializer.descriptor)
                return Unit
            }
        }
    }
}
