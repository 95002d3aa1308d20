/*
 * Fills the scaffold's content slot by applying the given inner padding to a full-size Surface.
 * The Surface's content is MainActivityContentLambda, built from every constructor value passed
 * through unchanged. Recomposition can be skipped when the composer reports the padding unchanged
 * and the flags allow it.
 */
package com.dalvebex.app

import android.content.Context

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.SurfaceKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.lifecycle.LifecycleOwner

import com.dalvebex.app.ui.chat.ChatUiState
import com.dalvebex.app.ui.nearby.NearbyViewModel

internal class MainActivityScaffoldLambda(
    private val peerId: Long?,
    private val chat: OpenChat,
    private val chatState: State<ChatUiState>,
    private val onBack: (Long) -> Unit,
    private val onClose: () -> Unit,
    private val viewModel: NearbyViewModel,
    private val onRequest: () -> Unit,
    private val application: NearbyApplication,
    private val showCallDialog: MutableState<Boolean>,
    private val pendingCall: MutableState<Boolean>,
    private val owner: LifecycleOwner,
    private val context: Context,
    private val videoCall: MutableState<Boolean>,
) : Function3<PaddingValues, GapComposer, Int, Unit> {
    override fun invoke(
        innerPadding: PaddingValues,
        composer: GapComposer,
        changed: Int,
    ) {
        var changed = changed
            // Bits 1 and 2 of changed describe innerPadding; when both are zero its state is
            // unknown, so the composer is asked and 4 (changed) or 2 (unchanged) is recorded.
            if (changed and 6 == 0) {
                changed = changed or when (composer.changed(innerPadding)) {
                    true -> 4
                    else -> 2
                }
            }
            // Example: changed 0 with unchanged padding becomes 2, and 2 and 0x13 is 2, not 18, so
            // shouldExecute is asked to run; only a masked value of exactly 18 requests skipping.
            if (composer.shouldExecute(
                    changed and 1,
                    changed and 0x13 != 18
                )
            ) {
                // The padding modifier follows the fill-max-size modifier, so the Surface takes
                // the whole slot but its content sits inside the scaffold's insets.
                SurfaceKt.Surface_T9BRK9s(
                    SpacerKt.padding(
                        SizeKt.FillWholeMaxSize,
                        innerPadding
                    ),
                    null,
                    0L,
                    0L,
                    0.0f,
                    0.0f,
                    Expect_jvmKt.rememberComposableLambda(
                        -119580333,
                        MainActivityContentLambda(
                            peerId = peerId,
                            chat = chat,
                            chatState = chatState,
                            onBack = onBack,
                            onClose = onClose,
                            viewModel = viewModel,
                            onRequest = onRequest,
                            application = application,
                            showCallDialog = showCallDialog,
                            pendingCall = pendingCall,
                            owner = owner,
                            context = context,
                            videoCall = videoCall,
                        ),
                        composer,
                    ),
                    composer,
                    12582912,
                    126,
                )
            } else {
                // When skipped, the Surface and its content from the previous composition stay as
                // they are.
                composer.skipToGroupEnd()
            }
        }
}
