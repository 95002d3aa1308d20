/*
 * Returns the captured fraction clamped to 0..1; for example, 1.4 gives 1.
 */
package com.dalvebex.app.ui.video

import kotlin.ranges.coerceIn

public class CoerceInFractionLambda(

    private val fraction: Float,

) : Function0<Float> {

    public override fun invoke(): Float = fraction.coerceIn(0f, 1f)

}
