/*
 * Draws circular and square user pictures in Compose: a palette color chosen from a numeric seed,
 * the label's first letter on top, and a network image layered over both when the path resolves.
 * Both composables share the seed-to-color and letter rules and the URL resolver, which only
 * accepts server avatar paths.
 */
package com.dalvebex.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import net.nearbyapp.BuildConfig

val DeletedUserGray = Color(0xFF9E9E9E)

/**
 * A round avatar [sizeDp] wide (by default [size] dp): the first letter of [label] on a palette color
 * picked by [seed], covered by the server image at [thumbUrl] (by default [imageUrl]) once it loads.
 */
@Composable
fun Avatar(
    label: String,
    seed: Long,
    modifier: Modifier = Modifier,
    size: Int = 36,
    imageUrl: String? = null,
    backgroundColor: Color? = null,
    thumbUrl: String? = imageUrl,
    sizeDp: Dp = size.dp,
) {
    val palette = LocalExtraColors.current.avatarPalette
    // An explicit backgroundColor wins; otherwise the seed's absolute value picks a palette slot,
    // e.g. seed -7 with 5 colors gives index 2.
    val bg = backgroundColor ?: palette[(kotlin.math.abs(seed) % palette.size).toInt()]
    // Blank labels show "#"; "  bob" shows "B".
    val letter = label.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "#"
    Box(
        modifier = modifier.size(sizeDp).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center
    ) {
        Text(letter, color = Color.White, fontSize = (sizeDp.value * 0.4).sp, fontWeight = FontWeight.Medium)
        // Drawn after the letter so a loaded image covers it, leaving the letter visible while
        // loading or when no URL resolves.
        avatarImageUrl(thumbUrl)?.let { url ->
            AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
fun ProfilePhoto(label: String, seed: Long, avatarPath: String?, modifier: Modifier = Modifier) {
    val bg = LocalExtraColors.current.avatarPalette[(kotlin.math.abs(seed) % LocalExtraColors.current.avatarPalette.size).toInt()]
    val letter = label.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "#"
    Box(
        modifier = modifier.fillMaxWidth().aspectRatio(1f).background(bg),
        contentAlignment = Alignment.Center
    ) {
        Text(letter, color = Color.White, fontSize = 120.sp, fontWeight = FontWeight.Medium)
        avatarImageUrl(avatarPath)?.let { url ->
            AsyncImage(url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

// Only server-hosted avatar paths are resolved against the API base URL.
fun avatarImageUrl(path: String?): String? {
    val local = path?.takeIf { it.startsWith("/v1/avatars/") } ?: return null
    // Dropping the base's trailing slash keeps exactly one slash before the path, which always
    // starts with one.
    return "${BuildConfig.AVATAR_BASE_URL.trimEnd('/')}$local"
}

/**
 * Blank labels fall back to the seed digits, e.g. seed 42 with "  " gives "42".
 */
fun avatarLabel(seed: Long, label: String): String =
    label.ifBlank { seed.toString() }

/** [avatarLabel] with this nickname as the label, e.g. `nickname.avatarLabel(userId)`. */
fun String.avatarLabel(seed: Long): String = avatarLabel(seed, this)
