/*
 * Composes one pager page of the video feed: a full-size box shows either the live player or a
 * thumbnail, with a translucent bottom bar over it for the caption and the relative posting time.
 * The page index passed in picks the video from the list and is compared with the pager's settled
 * page, so only one page plays at a time. Layout nodes are emitted directly on the composer: each
 * node is started, created or reused, configured, and finally ended in reverse order.
 */
package com.dalvebex.app.ui.video

import android.text.format.DateUtils
import androidx.compose.foundation.background_bw27NRU
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.FillWholeMaxSize
import androidx.compose.foundation.layout.FillWholeMaxWidth
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.navigationBarsLambda
import androidx.compose.foundation.layout.padding_3ABfNKs
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.foundation.pager.PagerScopeImpl
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.Text_Nvy7gAk
import androidx.compose.material3.Typography
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.AsyncImage_10Xjiaw
import com.dalvebex.app.data.network.dto.VideoResponse
import java.time.Instant

class VideoSectionPageContent(
    val videos: List<VideoResponse>,
    val pagerState: DefaultPagerState
): Function4<Any?, Any?, Any?, Any?, Any> {

    /**
     * p1 is the pager scope, p2 the page index, p3 the composer and p4 the changed flags; any
     * other types make these casts throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any {
        val scope = p1 as PagerScopeImpl
        val page = p2 as Int
        val composer = p3 as GapComposer
        val flags = p4 as Int
        // The pager's page count must not exceed videos.size, or this lookup throws
        // IndexOutOfBoundsException.
        val video = videos[page]
        val fillMaxSizeModifier = FillWholeMaxSize

        // Children are stacked from the top-left, so the overlay column below must align itself to
        // the bottom explicitly.
        val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
        val boxKeyHash = composer.compositeKeyHashCode.hashCode()
        val boxLocals = composer.currentCompositionLocalScope()
        val boxModifier = AbsoluteAlignment.materializeModifier(composer, fillMaxSizeModifier)
        val constructor = ComposeUiNode.Constructor
        // createNode runs only when the node is first inserted; on recomposition the existing node
        // is reused, and the setters below update it only where a value changed.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        boxPolicy.let { Updater.set_impl(composer, it, ComposeUiNode.SetMeasurePolicy) }
        boxLocals.let { Updater.set_impl(composer, it, ComposeUiNode.SetResolvedCompositionLocals) }
        boxKeyHash.let { Updater.set_impl(composer, it, ComposeUiNode.SetCompositeKeyHash) }
        Updater.reconcile_impl(composer, ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
        boxModifier.let { Updater.set_impl(composer, it, ComposeUiNode.SetModifier) }
        // If the pager composes pages 0, 1 and 2 while the settled page is 1, page 1 gets PlayerSurface
        // and pages 0 and 2 get AsyncImage.
        if (page == pagerState.settledPage) {
            // Only the settled page renders the player; other pages show the
            // static thumbnail.
            composer.startReplaceGroup(-639099543)
            val fillMaxSizeModifier2 = FillWholeMaxSize
            PlayerSurface(
                video.videoUrl,
                fillMaxSizeModifier2,
                composer,
                432
            )
            // Each branch has its own replace group key, so when a page becomes or stops being
            // settled the composer drops the old content instead of reusing it.
            composer.end(false)
        } else {
            composer.startReplaceGroup(-638940792)
            val fillMaxSizeModifier2 = FillWholeMaxSize
            // ContentScale.Fit keeps the whole thumbnail visible and letterboxes it when its
            // aspect ratio differs from the page.
            AsyncImage_10Xjiaw(video.thumbUrl, fillMaxSizeModifier2, ContentScale.Fit, composer, 1573296)
            composer.end(false)
        }
        val bottomStart = Alignment.BottomStart
        val boxScopeInstance = BoxScopeInstance
        // Aligning inside the box scope puts the caption bar at the bottom-left, drawn over the
        // media composed before it.
        val modifier = boxScopeInstance.align(Modifier, bottomStart)
        val fillMaxWidthModifier = FillWholeMaxWidth
        val then = modifier.then(fillMaxWidthModifier)
        val black = Color.Black
        // The 35% black backing keeps the white text readable over bright frames.
        val barColor = black.copy(alpha = 0.35f)
        val shape = RectangleShape
        val colorModifier = background_bw27NRU(then, barColor, shape)
        // The background comes before the insets padding, so the dark bar extends beneath the
        // navigation bar while its text stays above it, with 16 dp of inner padding added after.
        val modifier2 = windowInsetsPadding(colorModifier, navigationBarsLambda)
        val padding = padding_3ABfNKs(modifier2, 16.0f)
        val verticalArrangement = Arrangement.Top
        val horizontalAlignment = Alignment.Start
        // The column stacks the caption and the time from top to bottom, aligned left.
        val columnPolicy = columnMeasurePolicy(verticalArrangement, horizontalAlignment, composer, 0)
        val columnKeyHash = composer.compositeKeyHashCode.hashCode()
        val columnLocals = composer.currentCompositionLocalScope()
        val columnModifier = AbsoluteAlignment.materializeModifier(composer, padding)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(ComposeUiNode.Constructor)
        } else {
            composer.useNode()
        }
        Updater.set_impl(composer, columnPolicy, ComposeUiNode.SetMeasurePolicy)
        Updater.set_impl(composer, columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
        Updater.set_impl(composer, columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
        Updater.reconcile_impl(composer, ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
        Updater.set_impl(composer, columnModifier, ComposeUiNode.SetModifier)
        // A blank caption emits no text, but an empty group is still started so the shared
        // end(false) below stays balanced.
        if (video.caption.isNotBlank()) {
            composer.startReplaceGroup(118373067)
            val caption = video.caption
            val labelColor = Color.White
            Text_Nvy7gAk(
                caption,
                null,
                labelColor,
                0L,
                null,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                384,
                0,
                262138
            )
        } else {
            composer.startReplaceGroup(-625363777)
        }
        composer.end(false)
        val createdAt = video.createdAt
        // Instant.parse accepts only ISO-8601 instant text; anything else throws, and runCatching
        // turns that into an empty label.
        val relativeTime = runCatching {
            // getRelativeTimeSpanString measures against the current time, producing a label such
            // as "5 minutes ago" each time the page composes.
            DateUtils.getRelativeTimeSpanString(Instant.parse(createdAt).toEpochMilli()).toString()
        }
        val relativeStr = relativeTime.getOrElse { "" }
        val labelColor2 = Color.White.copy(alpha = 0.7f)
        // bodySmall is read from the current Material theme through LocalTypography.
        val typography = composer.consume(LocalTypography) as Typography
        Text_Nvy7gAk(
            relativeStr,
            null,
            labelColor2,
            0L,
            null,
            0L,
            null,
            0L,
            0,
            false,
            0,
            0,
            typography.bodySmall,
            composer,
            384,
            0,
            131066
        )
        // Ends the column node and then the box node, mirroring the two startReusableNode calls.
        composer.end(true)
        composer.end(true)
        return Unit
    }
}
