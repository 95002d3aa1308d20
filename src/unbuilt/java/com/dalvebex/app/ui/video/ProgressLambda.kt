/*
 * Holds a label and a progress value so that Progress can be run again later, given only a
 * composer and changed flags.
 */
package com.dalvebex.app.ui.video

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import kotlin.Unit

public class ProgressLambda(

    private val label: String,

    private val progress: Float,

    changed: Int,

) : Function2<Composer, Int, Unit> {

    public override fun invoke(composer: Composer, changed: Int) {

      // Changed flags of 1 make Progress execute rather than skip.
      Progress(label = label, progress = progress, `$composer` = composer, `$changed` = updateChangedFlags(1))

    }

}
