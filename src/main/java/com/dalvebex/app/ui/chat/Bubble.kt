/*
 * Draws one chat message inside a Surface whose color, shape and formatted time come from the
 * caller. The message kind chooses the content: text followed by the time, a location card, or a
 * square image. Image bubbles decode through rememberBubbleImage at a pixel size derived from
 * BUBBLE_IMAGE_SIZE and the current density. Image taps are reported back as the raw bytes.
 */
package com.dalvebex.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvebex.app.data.chat.ChatMessage
import com.dalvebex.app.data.chat.MessageKind
import com.dalvebex.app.data.chat.SharedLocation
import net.nearbyapp.R

@Composable
internal fun Bubble(
    msg: ChatMessage,
    color: Color,
    shape: RoundedCornerShape,
    timeText: String,
    onImageClick: ((ByteArray) -> Unit)?,
    onOpenLocation: (SharedLocation) -> Unit,
) {
    Surface(color = color, shape = shape) {
        when (msg.kind) {
            MessageKind.TEXT -> {
                Row(
                    modifier =
                        Modifier.padding(start = 12.dp, top = 8.dp, end = 10.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Weight without fill lets long text wrap while leaving room for the time.
                    // Short text keeps its natural width, so the bubble stays narrow.
                    Text(msg.text.orEmpty(), modifier = Modifier.weight(1f, fill = false))
                    Spacer(Modifier.size(6.dp))
                    Text(
                        timeText,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Only the location card receives onOpenLocation here.
            MessageKind.LOCATION -> LocationCard(msg.location, timeText, onOpenLocation)
            MessageKind.IMAGE -> {
                val bytes = msg.imageBytes
                val density = LocalDensity.current
                // This converts the dp size to pixels for the current screen, so 200.dp at density
                // 2.0 gives 400 px.
                val sizePx = with(density) { BUBBLE_IMAGE_SIZE.roundToPx() }
                // The call comes before the null check, so it keeps the same place in composition
                // whether or not bytes is null.
                val bitmap = rememberBubbleImage(msg.id, bytes, sizePx)

                if (bytes != null) {
                    Box(
                        Modifier
                            .size(BUBBLE_IMAGE_SIZE)
                            .clip(shape)
                            .then(
                                if (onImageClick != null) Modifier.clickable { onImageClick(bytes) } else Modifier,
                            ),
                    ) {
                        // While the bitmap is still null, the box keeps its full size but draws
                        // nothing.
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap,
                                contentDescription = stringResource(R.string.photo),
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                } else {
                    // When the bytes are missing, a localized label is shown instead, with no
                    // time.
                    Text(
                        stringResource(R.string.photo),
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
        }
    }
}
