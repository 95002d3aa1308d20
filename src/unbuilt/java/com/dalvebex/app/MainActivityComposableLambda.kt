/*
 * Acts as a Compose content lambda whose behavior is picked by classId, with resId as its only
 * data. The id is either passed straight to the saved-toast composable or resolved to a string and
 * drawn with Text using default style arguments. Only the text branch reads the incoming flags to
 * decide whether it can skip.
 */
package com.dalvebex.app

import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import coil3.compose.AsyncImageKt
import com.dalvebex.app.ui.profile.QrCodeKt

internal class MainActivityComposableLambda(
    private val classId: Byte,
    private val resId: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer2: GapComposer, flags: Int) {
        // Id 1 shows the saved toast; every other id renders the string resource as text.
        when (classId.toInt()) {
            1 -> {
                QrCodeKt.SavedToast(
                    resId,
                    composer2,
                    Updater.updateChangedFlags(1),
                )
            }
    
            else -> {
                // Example: flags 2 has a clear lowest bit and low two bits equal to 2, so
                // shouldExecute may let the composer skip; flags 0 or 3 asks it to run.
                if (composer2.shouldExecute(
                    flags and 1,
                    flags and 3 != 2
                )
            ) {
                    TextKt.Text_Nvy7gAk(
                        AsyncImageKt.stringResource(
                            resId,
                            composer2,
                        ),
                        null,
                        0L,
                        0L,
                        null,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        composer2,
                        0,
                        0,
                        0x0003fffe,
                    )
                } else {
                    // Skipping leaves the text emitted by the previous composition of this group
                    // in place.
                    composer2.skipToGroupEnd()
                }
            }
        }
    }
}
