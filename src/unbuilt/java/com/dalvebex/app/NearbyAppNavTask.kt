/*
 * Drives screen navigation from a NavRequest. A chat request replaces any open profile with an
 * open chat, a profile request calls the profile opener, and both then report the request as
 * handled. For other ids the same five untyped fields are cast to layout and focus objects and
 * handed to two concurrently launched coroutines, so the field names only describe id 0.
 */
package com.dalvebex.app

import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.runtime.`GapComposer$$ExternalSyntheticLambda0`
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.`FocusTargetNode$invalidateFocus$1`
import androidx.compose.ui.node.NodeCoordinator
import androidx.media3.transformer.`DefaultDecoderFactory$Builder$$ExternalSyntheticLambda0`

import coil3.`RealImageLoader$execute$2`
import coil3.network.`NetworkFetcher$fetch$2`

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NearbyAppNavTask(
    private val classId: Byte,
    private val navRequest: Any?,
    private val openProfile: Any?,
    private val onNavRequestHandled: Any?,
    private val openProfilePeerId: Any?,
    private val openChat: Any?,
) {
    // Id 0 handles a pending navigation request; other ids start bring-into-view work.
    suspend fun CoroutineScope.invokeSuspend() {
        when (classId.toInt()) {
            // A blank nickname falls back to the id, so peer 42 with nickname " " opens as "42";
            // the profile peer id is cleared before the chat is set.
            0 -> {
                // A null request does nothing; request types other than chat and profile never
                // reach onNavRequestHandled.
                val req = navRequest as NavRequest?
            if (req is NavRequest.Chat) {
                (openProfilePeerId as MutableState<Long?>).value = null
                (openChat as MutableState<OpenChat?>).value = OpenChat(
                    peerUserId = req.peerUserId,
                    nickname = req.nickname.ifBlank { req.peerUserId.toString() },
                )
                (onNavRequestHandled as () -> Unit).invoke()
            } else if (req is NavRequest.Profile) {
                (openProfile as (Long) -> Unit).invoke(req.userId)
                (onNavRequestHandled as () -> Unit).invoke()
            } else if (req != null) {
                `DefaultDecoderFactory$Builder$$ExternalSyntheticLambda0`.m()
            }
        }
    
            else -> {
                // Both launched blocks share the same node and run concurrently; invokeSuspend
                // returns once they are launched.
                val scope2 = openProfile as BringIntoViewResponderNode
                launch(block = `RealImageLoader$execute$2`(scope2, onNavRequestHandled as NodeCoordinator, openProfilePeerId as `FocusTargetNode$invalidateFocus$1`, null, 10) as suspend CoroutineScope.() -> Unit)
                launch(block = `NetworkFetcher$fetch$2`(scope2, openChat as `GapComposer$$ExternalSyntheticLambda0`, null, 8) as suspend CoroutineScope.() -> Unit)
            }
        }
    }
}
