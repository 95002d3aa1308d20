/*
 * Provides one Compose callback class whose byte id picks among eleven behaviours, all bound to
 * the same MutableState. Most ids are composable button slots: each checks the composer's change
 * bits, remembers a click handler built around the state, and passes it with a fixed content
 * lambda to an IconButton or TextButton. Id 1 instead takes two IntRects and writes a
 * TransformOrigin into the state. Id 5 draws a keyboard or emoji icon depending on a Boolean
 * state, and any other id renders a character counter from a String state. Each id therefore needs
 * a specific value type in the state and specific argument types.
 */
package com.dalvebex.app

import androidx.collection.`ObjectListKt$$ExternalSyntheticOutline0`
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.IconKt
import androidx.compose.material3.MenuKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntRect

import coil3.compose.AsyncImageKt
import coil3.network.internal.UtilsKt

import com.dalvebex.app.ui.chat.ImageViewerKt
import com.dalvebex.app.ui.profile.QrCodeKt
import com.dalvebex.app.ui.video.VideoSectionKt
import com.dalvebex.app.ui.video.VideoSectionLambda10

import net.nearbyapp.R

import okhttp3.Headers

/**
 * Both fields are fixed at construction, so one instance always behaves the same way. The state is
 * the single MutableState that every branch reads or writes, and id chooses the branch. An id
 * above 9, or a negative one, falls through to the counter branch.
 */
class MainActivityLambda15(
    @JvmField val state: MutableState<Any?>,
    @JvmField val id: Byte
) : Function2<Any?, Any?, Unit> {

    /**
     * The meaning of the two arguments depends on id. For the composable branches they are the
     * composer and its change flags, and for id 1 they are two IntRects. A value of the wrong type
     * fails at the cast with ClassCastException.
     */
    override fun invoke(first: Any?, second: Any?) {
        // Composer.Empty is the sentinel that rememberedValue returns when nothing has been stored
        // yet at this slot, so an identity comparison tells the first composition from a
        // recomposition.
        val empty = Composer.Companion.Empty
        when (id.toInt()) {
            0 -> {
                val composer = first as GapComposer
                val changed = second as Int
                // The body runs unless the low change bits equal 2, which in the Compose
                // convention means nothing changed and skipping is allowed. The skipped path calls
                // skipToGroupEnd so the UI emitted earlier stays in place.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var remembered = composer.rememberedValue()
                    // The click handler is built once and stored, so the same instance survives
                    // recompositions. A new instance each time would look like a changed parameter
                    // to the button and defeat skipping.
                    if (remembered === empty) {
                        remembered = MainActivityLambda24(state, 9)
                        composer.updateRememberedValue(remembered)
                    }
                    // The content slot is a fixed composable from MainActivityKt, so only the
                    // click handler depends on this instance's state.
                    MenuKt.IconButton(remembered as Function0<Unit>, null, false, null, null, MainActivityKt.`_lambda$_2017311360`, composer, 1572870, 62)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                // Pivot at the centre of the overlap of both rects, relative to the second one.
                val anchorBounds = first as IntRect
                // Example for the X axis: with the first rect spanning 100..200 and the second
                // spanning 150..350 (width 200), the overlap is 150..200. The integer midpoint 175
                // minus 150 gives 25, and 25 / 200 yields a pivot of 0.125.
                val popupBounds = second as IntRect
                val pivotX: Float = if (popupBounds.left < anchorBounds.right) {
                    // When the second rect ends at or before the first one's left edge, it lies
                    // wholly to the left, so the pivot is pinned to its right edge at 1.0.
                    if (popupBounds.right <= anchorBounds.left) {
                        1.0f
                    } else if (popupBounds.width != 0) {
                        // max is the left edge of the overlap and the min below is its right edge.
                        // Their sum is halved with integer division, so an odd sum such as 151 +
                        // 200 becomes 175 before it is turned into a float.
                        val max = Math.max(anchorBounds.left, popupBounds.left)
                        ((Math.min(anchorBounds.right, popupBounds.right) + max) / 2 - popupBounds.left).toFloat() / popupBounds.width
                    } else {
                        0.0f
                    }
                } else {
                    // This case is reached when the second rect starts at or past the first one's
                    // right edge, which puts it wholly to the right, so the pivot sits at its left
                    // edge.
                    0.0f
                }
                // The Y axis repeats the same rules with top and bottom. A second rect wholly
                // above gives 1.0, one wholly below gives 0.0, and otherwise the pivot is the
                // overlap midpoint as a fraction of the height.
                val pivotY: Float = if (popupBounds.top < anchorBounds.bottom) {
                    if (popupBounds.bottom <= anchorBounds.top) {
                        1.0f
                    } else if (popupBounds.height != 0) {
                        val max = Math.max(anchorBounds.top, popupBounds.top)
                        ((Math.min(anchorBounds.bottom, popupBounds.bottom) + max) / 2 - popupBounds.top).toFloat() / popupBounds.height
                    } else {
                        0.0f
                    }
                } else {
                    0.0f
                }
                val origin = ColorKt.TransformOrigin(pivotX, pivotY)
                // Writing into the MutableState lets any composable that reads it pick up the new
                // origin on its next recomposition. This branch draws nothing itself.
                state.value = TransformOrigin(origin)
            }
            // Ids 2, 3, 4, 6 and 7 differ only in the MainActivityLambda24 id they remember and
            // the label lambda they pass, so each instance drives exactly one TextButton.
            2 -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        remembered = MainActivityLambda24(state, 10)
                        composer.updateRememberedValue(remembered)
                    }
                    MenuKt.TextButton(remembered as Function0<Unit>, null, false, null, null, null, MainActivityKt.`_lambda$_994263487`, composer, 805306374, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        remembered = MainActivityLambda24(state, 17)
                        composer.updateRememberedValue(remembered)
                    }
                    MenuKt.TextButton(remembered as Function0<Unit>, null, false, null, null, null, ImageViewerKt.`_lambda$_184471889`, composer, 805306374, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            4 -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        remembered = MainActivityLambda24(state, 25)
                        composer.updateRememberedValue(remembered)
                    }
                    MenuKt.TextButton(remembered as Function0<Unit>, null, false, null, null, null, ImageViewerKt.`_lambda$_656518273`, composer, 805306374, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            5 -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Keyboard icon while the state is set, emoji icon otherwise; both built once and cached.
                    var vector: ImageVector?
                    if (state.value as Boolean) {
                        // _keyboard starts out null, so the first render with a true state builds
                        // the vector and every later one reuses it. The cache is a top-level
                        // field, so all instances and all compositions share it.
                        vector = UtilsKt._keyboard
                        if (vector == null) {
                            // The icon is 24 by 24 dp with a 24 by 24 viewport, so path
                            // coordinates map one to one onto dp.
                            val builder = ImageVector.Builder("Rounded.Keyboard", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                            val color = SolidColor(Color.Black)
                            val path = Headers.Builder(1.toByte())
                            path.moveTo(20.0f, 5.0f)
                            path.lineTo(4.0f, 5.0f)
                            path.curveToRelative(-1.1f, 0.0f, -1.99f, 0.9f, -1.99f, 2.0f)
                            path.lineTo(2.0f, 17.0f)
                            path.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
                            path.horizontalLineToRelative(16.0f)
                            path.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                            path.lineTo(22.0f, 7.0f)
                            path.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                            path.close()
                            path.moveTo(11.0f, 8.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.horizontalLineToRelative(-2.0f)
                            path.lineTo(11.0f, 8.0f)
                            path.close()
                            path.moveTo(11.0f, 11.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.horizontalLineToRelative(-2.0f)
                            path.verticalLineToRelative(-2.0f)
                            path.close()
                            path.moveTo(8.0f, 8.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.lineTo(8.0f, 10.0f)
                            path.lineTo(8.0f, 8.0f)
                            path.close()
                            path.moveTo(8.0f, 11.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.lineTo(8.0f, 13.0f)
                            path.verticalLineToRelative(-2.0f)
                            path.close()
                            path.moveTo(7.0f, 13.0f)
                            path.lineTo(5.0f, 13.0f)
                            path.verticalLineToRelative(-2.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.close()
                            path.moveTo(7.0f, 10.0f)
                            path.lineTo(5.0f, 10.0f)
                            path.lineTo(5.0f, 8.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.close()
                            path.moveTo(15.0f, 17.0f)
                            path.lineTo(9.0f, 17.0f)
                            path.curveToRelative(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
                            path.reflectiveCurveToRelative(0.45f, -1.0f, 1.0f, -1.0f)
                            path.horizontalLineToRelative(6.0f)
                            path.curveToRelative(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
                            path.reflectiveCurveToRelative(-0.45f, 1.0f, -1.0f, 1.0f)
                            path.close()
                            path.moveTo(16.0f, 13.0f)
                            path.horizontalLineToRelative(-2.0f)
                            path.verticalLineToRelative(-2.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.close()
                            path.moveTo(16.0f, 10.0f)
                            path.horizontalLineToRelative(-2.0f)
                            path.lineTo(14.0f, 8.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.close()
                            path.moveTo(19.0f, 13.0f)
                            path.horizontalLineToRelative(-2.0f)
                            path.verticalLineToRelative(-2.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.close()
                            path.moveTo(19.0f, 10.0f)
                            path.horizontalLineToRelative(-2.0f)
                            path.lineTo(17.0f, 8.0f)
                            path.horizontalLineToRelative(2.0f)
                            path.verticalLineToRelative(2.0f)
                            path.close()
                            // The path takes effect only once it is added to the builder with a
                            // solid black fill. Icon recolours it with its tint, so the black
                            // itself never shows.
                            ImageVector.Builder.`addPath_oIyEayM$default`(builder, path.namesAndValues, color)
                            vector = builder.build()
                            // Storing the built vector here is what makes the null check above
                            // succeed only once.
                            UtilsKt._keyboard = vector
                        }
                    } else {
                        // The false branch mirrors the keyboard branch with its own cache field.
                        // After each vector has been drawn once, toggling the Boolean switches
                        // between two vectors that are already built.
                        vector = AsyncImageKt._emojiEmotions
                        if (vector == null) {
                            val builder = ImageVector.Builder("Rounded.EmojiEmotions", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, false, 96)
                            val color = SolidColor(Color.Black)
                            val path = `ObjectListKt$$ExternalSyntheticOutline0`.m(11.99f, 2.0f)
                            path.curveTo(6.47f, 2.0f, 2.0f, 6.48f, 2.0f, 12.0f)
                            path.curveToRelative(0.0f, 5.52f, 4.47f, 10.0f, 9.99f, 10.0f)
                            path.curveTo(17.52f, 22.0f, 22.0f, 17.52f, 22.0f, 12.0f)
                            path.curveTo(22.0f, 6.48f, 17.52f, 2.0f, 11.99f, 2.0f)
                            path.close()
                            path.moveTo(8.5f, 8.0f)
                            path.curveTo(9.33f, 8.0f, 10.0f, 8.67f, 10.0f, 9.5f)
                            path.reflectiveCurveTo(9.33f, 11.0f, 8.5f, 11.0f)
                            path.reflectiveCurveTo(7.0f, 10.33f, 7.0f, 9.5f)
                            path.reflectiveCurveTo(7.67f, 8.0f, 8.5f, 8.0f)
                            path.close()
                            path.moveTo(16.71f, 14.72f)
                            path.curveTo(15.8f, 16.67f, 14.04f, 18.0f, 12.0f, 18.0f)
                            path.reflectiveCurveToRelative(-3.8f, -1.33f, -4.71f, -3.28f)
                            path.curveTo(7.13f, 14.39f, 7.37f, 14.0f, 7.74f, 14.0f)
                            path.horizontalLineToRelative(8.52f)
                            path.curveTo(16.63f, 14.0f, 16.87f, 14.39f, 16.71f, 14.72f)
                            path.close()
                            path.moveTo(15.5f, 11.0f)
                            path.curveToRelative(-0.83f, 0.0f, -1.5f, -0.67f, -1.5f, -1.5f)
                            path.reflectiveCurveTo(14.67f, 8.0f, 15.5f, 8.0f)
                            path.reflectiveCurveTo(17.0f, 8.67f, 17.0f, 9.5f)
                            path.reflectiveCurveTo(16.33f, 11.0f, 15.5f, 11.0f)
                            path.close()
                            ImageVector.Builder.`addPath_oIyEayM$default`(builder, path.namesAndValues, color)
                            vector = builder.build()
                            AsyncImageKt._emojiEmotions = vector
                        }
                    }
                    // Both icons share the content description from R.string.emoji. The tint is
                    // read from LocalColorScheme through the composer, so a theme change
                    // recomposes this icon with the new onSurfaceVariant colour.
                    IconKt.Icon_ww6aTOc_2(vector, AsyncImageKt.stringResource(R.string.emoji, composer), null, (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant, composer, 0, 4)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            6 -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        remembered = MainActivityLambda24(state, 23)
                        composer.updateRememberedValue(remembered)
                    }
                    MenuKt.TextButton(remembered as Function0<Unit>, null, false, null, null, null, ImageViewerKt.`_lambda$_1949759884`, composer, 805306374, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            7 -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        remembered = MainActivityLambda24(state, 24)
                        composer.updateRememberedValue(remembered)
                    }
                    MenuKt.TextButton(remembered as Function0<Unit>, null, false, null, null, null, ImageViewerKt.`lambda$1153385312`, composer, 805306374, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            8 -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        // Ids 8 and 9 remember handlers from VideoSectionLambda10 instead of
                        // MainActivityLambda24, but they pass the state in the same way.
                        remembered = VideoSectionLambda10(state, 2)
                        composer.updateRememberedValue(remembered)
                    }
                    MenuKt.TextButton(remembered as Function0<Unit>, null, false, null, null, null, QrCodeKt.`_lambda$_718348619`, composer, 805306374, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            9 -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        remembered = VideoSectionLambda10(state, 6)
                        composer.updateRememberedValue(remembered)
                    }
                    MenuKt.TextButton(remembered as Function0<Unit>, null, false, null, null, null, VideoSectionKt.`_lambda$_1749761470`, composer, 805306374, 510)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The counter shows the current length over a fixed maximum, so a 37-character
                    // string renders 37/100. The 100 matches the take(100) cap in
                    // MainActivityLambda19's default branch, but this text only reflects whatever
                    // string the state holds. A non-String state fails at the cast.
                    TextKt.Text_Nvy7gAk((state.value as String).length.toString() + "/100", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
