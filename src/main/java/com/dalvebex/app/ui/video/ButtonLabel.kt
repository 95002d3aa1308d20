/*
 * Renders one fixed piece of row content chosen by an integer, so a single class can supply many
 * different button or label bodies. Each instance is bound to one case when it is constructed, and
 * invoke draws that case inside the caller's row.
 */
package com.dalvebex.app.ui.video

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.nearbyapp.R

/**
 * Row content of the app's buttons and dialogs; [classId] picks which one is shown.
 */
internal class ButtonLabel(private val classId: Int) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The branch is picked again on each recomposition, but classId never changes, so an
        // instance always draws the same content; for example, classId 3 shows only the accept
        // label.
        when (classId) {
        0 -> {
            // This is the only branch that uses the theme's error color; every other text keeps
            // the default color.
            Text(
                text = stringResource(R.string.video_delete_confirm),
                color = MaterialTheme.colorScheme.error,
            )
        }
        1 -> {
            // The icon has no content description, so accessibility services announce only the
            // label that follows.
            Icon(
                imageVector = Icons.Rounded.Edit,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = stringResource(R.string.edit_profile),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        2 -> {
            Text(text = stringResource(R.string.action_message))
        }
        3 -> {
            Text(text = stringResource(R.string.action_accept))
        }
        4 -> {
            Text(text = stringResource(R.string.action_reject))
        }
        5 -> {
            Text(text = stringResource(R.string.action_unfriend))
        }
        6 -> {
            Text(text = stringResource(R.string.action_request_sent))
        }
        7 -> {
            Text(text = stringResource(R.string.action_add_friend))
        }
        // Cases 8 and 10 both show the update-now label.
        8 -> {
            Text(text = stringResource(R.string.update_now))
        }
        9 -> {
            Text(text = stringResource(R.string.update_later))
        }
        10 -> {
            Text(text = stringResource(R.string.update_now))
        }
        11 -> {
            Text(text = stringResource(R.string.update_from_website))
        }
        12 -> {
            Text(text = stringResource(R.string.cancel))
        }
        else -> {
            // Any classId outside 0 to 12, including negative values such as -1 or values such as
            // 13, falls through to the publish label.
            Text(text = stringResource(R.string.video_publish))
        }
        }
    }
}
