/*
 * Runs one of two composables again with arguments captured when the lambda was built, taking the
 * composer and changed flags from the caller. Values 0 and 1 of variantFlag both compose
 * VideoSection with the videos UI state, the boolean and a Dispatcher; any other value composes
 * FriendRequestRow for a FriendSummary. Because receiverFunction and callback are untyped, their
 * real types depend on variantFlag, and a mismatch fails at the casts with ClassCastException.
 */
package com.dalvebex.app.ui.video

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.node.NodeChain
import com.dalvebex.app.data.network.dto.FriendSummary
import com.dalvebex.app.ui.profile.FriendRequestRow
import okhttp3.Dispatcher

class VideoSectionContentAction(
    val receiverFunction: Any?,
    val state: Boolean,
    val callback: Any?,
    changed: Int,
    val variantFlag: Byte
): Function2<Any?, Any?, Any> {

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (variantFlag.toInt()) {
            0 -> {
                val uiState = receiverFunction as VideosUiState
                val actions = callback as Dispatcher
                val composer = p1 as GapComposer
                p2 as Int
                // VideoSection receives the boolean captured at construction; nothing from p2
                // reaches it.
                VideoSection(
                    uiState,
                    state,
                    actions,
                    composer,
                    Updater.updateChangedFlags(57)
                )
                return Unit
            }
            1 -> {
                val uiState = receiverFunction as VideosUiState
                val actions = callback as Dispatcher
                val composer = p1 as GapComposer
                p2 as Int
                VideoSection(
                    uiState,
                    state,
                    actions,
                    composer,
                    Updater.updateChangedFlags(57)
                )
                return Unit
            }
            else -> {
                // In this branch receiverFunction must be a FriendSummary and callback a
                // NodeChain, and state is passed through unchanged.
                val request = receiverFunction as FriendSummary
                val onRespond = callback as NodeChain
                val composer = p1 as GapComposer
                p2 as Int
                FriendRequestRow(
                    request,
                    state,
                    onRespond,
                    composer,
                    Updater.updateChangedFlags(1)
                )
                return Unit
            }
        }
    }
}
