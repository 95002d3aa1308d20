/*
 * The app's Material theme: a light or dark color scheme, the extra colors the screens read
 * through LocalExtraColors, and the spacing steps used around panels.
 */
package com.dalvebex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Spacing steps: around a panel, and between the items in it. */
object NearbySpacing {
    val panel = 24.dp
    val small = 8.dp
}

/** Wraps [content] in the app's colors; [darkTheme] picks the dark scheme. */
@Composable
fun NearbyTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val light = LocalExtraColors.current
    val extra = if (darkTheme) {
        light.copy(outgoingBubble = Color(0xFF2563EB), incomingBubble = Color(0xFF2A2F36))
    } else {
        light
    }
    CompositionLocalProvider(LocalExtraColors provides extra) {
        MaterialTheme(
            colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
            content = content,
        )
    }
}
