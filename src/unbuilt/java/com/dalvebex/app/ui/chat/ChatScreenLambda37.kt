/*
 * Packs six composable content lambdas into one class. The constructor stores a selector and an
 * action, and invoke runs the body picked by the selector, with the composer as its first argument
 * and the changed flags as its second. Branches 0, 2, 3 and 4 place shared button content inside a
 * TextButton, a padded Button or an IconButton that calls onAction, and they skip when the flags
 * allow. Branches 1 and 5 delegate to other composables with fixed flags instead of the incoming
 * ones, and do no skip check of their own.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.MenuKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import com.dalvebex.app.ui.nearby.NearbyScreenKt
import com.dalvebex.app.ui.profile.QrCodeKt
import com.dalvebex.app.ui.update.UpdatePromptKt
import com.dalvebex.app.ui.video.VideoSectionKt

/**
 * Shared composable content lambda; [classId] selects which body runs with [onAction] as its action.
 */
class ChatScreenLambda37 : Function2<Any?, Any?, Any?> {
    /**
     * Selector for invoke. Values 0 through 4 pick a specific branch, and any other value runs the
     * AddTile branch.
     */
    @JvmField
    val classId: Byte

    /**
     * Action handed to the button or composable in every branch.
     */
    @JvmField
    val onAction: Function0<Unit>

    constructor(onAction: Function0<Unit>, classId: Byte) {
        this.classId = classId
        this.onAction = onAction
    }

    /**
     * Produces the same instance as the two-argument constructor; the Int argument is not stored.
     */
    constructor(onAction: Function0<Unit>, i: Int, classId: Byte) {
        this.classId = classId
        this.onAction = onAction
    }

    override fun invoke(first: Any?, second: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val composer = first as GapComposer
                val intValue = second as Int
                // With flags 2, (2 and 3) equals 2 and bit 0 is clear, so the composer may skip.
                // Flags 3 make the second argument true and force execution.
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    MenuKt.TextButton(onAction, null, false, null, null, null, ImageViewerKt.textButtonContent, composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val composer = first as GapComposer
                // Passes updateChangedFlags(1) rather than the incoming flags.
                ImageViewerKt.CameraPermissionHint(onAction, composer, Updater.updateChangedFlags(1))
                return Unit
            }
            2 -> {
                val composer = first as GapComposer
                val intValue = second as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    // Adds 12 dp of top padding above the button.
                    val modifier = SpacerKt.`padding_qDBjuR0$default`(Modifier.Companion, 0.0f, 12.0f,
                            0.0f, 0.0f, 13)
                    MenuKt.Button(onAction, modifier, false, null, null, null, null, null,
                            NearbyScreenKt.buttonContent, composer, 805306416, 508)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                val composer = first as GapComposer
                val intValue = second as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    MenuKt.IconButton(onAction, null, false, null, null, QrCodeKt.iconButtonContent, composer, 1572864, 62)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val composer = first as GapComposer
                val intValue = second as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    MenuKt.TextButton(onAction, null, false, null, null, null, UpdatePromptKt.textButtonContent,
                            composer, 805306368, 510)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = first as GapComposer
                // Passes updateChangedFlags(7) rather than the incoming flags.
                VideoSectionKt.AddTile(onAction, composer, Updater.updateChangedFlags(7))
                return Unit
            }
        }
    }
}
