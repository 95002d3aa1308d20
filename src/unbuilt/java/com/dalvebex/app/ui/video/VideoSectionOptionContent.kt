/*
 * Draws one option row from a captured icon, name and click handler, given the composer by the
 * caller. An optionType of 0 uses SourceOption, and any other value uses PickerOption with the
 * same arguments.
 */
package com.dalvebex.app.ui.video

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.vector.ImageVector
import com.dalvebex.app.ui.chat.PickerOption

class VideoSectionOptionContent(
    val icon: ImageVector,
    val name: String,
    val onClick: () -> Unit,
    optionIndex: Int,
    val optionType: Byte
): Function2<Any?, Any?, Any> {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        // The casts throw ClassCastException if the caller passes anything other than a composer
        // and an Int.
        val composer = composerArg as GapComposer
        changedArg as Int
        when (optionType.toInt()) {
            0 -> {
                SourceOption(
                    icon,
                    name,
                    onClick,
                    composer,
                    Updater.updateChangedFlags(1)
                )
                return Unit
            }
            else -> {
                PickerOption(
                    icon,
                    name,
                    onClick,
                    composer,
                    Updater.updateChangedFlags(1)
                )
                return Unit
            }
        }
    }
}
