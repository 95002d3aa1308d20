/*
 * Composable lambda that draws the payload as either a QR code or a player surface, chosen by the
 * discriminator byte.
 */
package com.dalvebex.app.ui.profile

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.dalvebex.app.ui.video.PlayerSurface

class QrCodeComposableLambda(
    private val payload: String,
    private val modifier: Modifier,
    private val changed: Int,
    private val discriminator: Byte,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer: GapComposer, changedArg: Int) {
        // A discriminator of 0 selects QrCode. Every other value, such as 1, falls through to
        // PlayerSurface with the same payload and modifier.
        when (discriminator.toInt()) {
            0 -> QrCode(payload, modifier, composer, updateChangedFlags(433))
            else -> PlayerSurface(payload, modifier, composer, updateChangedFlags(433))
        }
    }
}
