/*
 * The theme's extra colors as Kotlin callers read them (Compose Colors): two chat bubble colors, the
 * online presence dot and the avatar palette, and the composition local that hands them out.
 */
package com.dalvebex.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * App-specific color tokens: chat bubble colors, the online presence dot
 * and the avatar palette.
 */
data class ExtraColors(
    val outgoingBubble: Color,
    val incomingBubble: Color,
    val onlineDot: Color,
    val avatarPalette: List<Color>,
)

/** The current [ExtraColors]; a light set until a theme provides its own. */
val LocalExtraColors = staticCompositionLocalOf {
    ExtraColors(
        outgoingBubble = Color(0xFF3B82F6),
        incomingBubble = Color(0xFFE9EDF2),
        onlineDot = Color(0xFF34C759),
        avatarPalette = listOf(
            Color(0xFFE57373), Color(0xFFF06292), Color(0xFFBA68C8), Color(0xFF7986CB),
            Color(0xFF4FC3F7), Color(0xFF4DB6AC), Color(0xFF81C784), Color(0xFFFFB74D),
        ),
    )
}
