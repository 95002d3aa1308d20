/*
 * Draws a single scrolling onboarding column: headline, body, the PrivacyAssurance block, three
 * icon-and-text points, then three full-width actions. The screen holds no state of its own. The
 * primary and secondary buttons only forward to callbacks supplied by the caller, so the caller
 * decides what each choice leads to. The outlined button opens Constants.PRIVACY_URL through the
 * platform URI handler. Point supplies the shared icon-and-text row used for each bullet.
 */
package com.dalvebex.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvebex.app.Constants
import net.nearbyapp.R

@Composable
fun OnboardingScreen(
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit,
) {
    // The handler is read here because a CompositionLocal's current value can only be read during
    // composition, not inside the non-composable onClick lambda below.
    val uriHandler = LocalUriHandler.current
    Surface(modifier = Modifier.fillMaxSize()) {
        // Scroll comes before safeDrawingPadding and the 28dp padding, so both paddings belong to
        // the scrolled content. On short screens or in landscape, the text and buttons then scroll
        // instead of being cut off.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .safeDrawingPadding()
                .padding(28.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Center,
        ) {
            Spacer(modifier = Modifier.height(48.dp))
            Text(
                text = stringResource(R.string.onboarding_headline),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = stringResource(R.string.onboarding_body),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(modifier = Modifier.height(20.dp))
            PrivacyAssurance()
            Spacer(modifier = Modifier.height(18.dp))
            // Point adds no vertical spacing of its own, so the three points stack directly on top
            // of one another with no gap.
            Point(
                icon = Icons.Outlined.NotificationsNone,
                text = stringResource(R.string.onboarding_point_greeting),
            )
            Point(
                icon = Icons.Outlined.Group,
                text = stringResource(R.string.onboarding_point_discovery),
            )
            Point(
                icon = Icons.Outlined.LockOpen,
                text = stringResource(R.string.onboarding_point_permission),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Both this button and the TextButton below only call the callbacks passed in, so
            // changing what they do means changing the caller.
            Button(
                onClick = onPrimaryClick,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.onboarding_primary))
            }
            TextButton(
                onClick = onSecondaryClick,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.onboarding_secondary))
            }
            OutlinedButton(
                onClick = { uriHandler.openUri(Constants.PRIVACY_URL) },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.onboarding_privacy_link))
            }
        }
    }
}

/**
 * Point draws one bullet row: a decorative 24dp icon in the primary color, with wrapping text
 * beside it.
 */
@Composable
fun Point(
    icon: ImageVector,
    text: String,
) {
    // Top alignment keeps the icon level with the first line of text when the text wraps onto
    // several lines.
    Row(
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 14.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
