/*
 * Runs one of three composable bodies through a single two-argument function that takes a composer
 * and changed flags. Each constructor fills four untyped slots and a kind byte, and invoke casts
 * the slots back to what that kind expects, so slot order at construction must match the casts.
 * The screen body reads a ComposeState and a caption state and emits Column, Row and Box nodes
 * directly. The menu body records its box's coordinates into shared state, which the context menu
 * later reads as its anchor.
 */
package com.dalvebex.app.ui.video

import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalColorScheme
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalvebex.app.data.video.PreparedVideo

import kotlin.Unit

import net.nearbyapp.R

// Kind 0 draws the new-video screen, 1 hosts a text context menu around its content, any other kind applies the Material theme.
public class VideoSectionContentLambda : Function2<Any?, Any?, Any?> {

    /**
     * What these slots hold depends on kind. For the screen they are the state, caption, send
     * callback and back callback. For the menu host they are the modifier, coordinates holder,
     * content and menu provider. For the theme they are the color scheme, shapes, typography and
     * content.
     */
    private val first: Any?

    private val second: Any?

    private val third: Any?

    private val fourth: Any?

    private val kind: Byte

    /**
     * Used for kinds 0 and 1, and classId becomes kind unchanged, so any other value selects the
     * theme branch and its casts.
     */
    public constructor(first: Any?, state: MutableState<*>, function: Function<*>, fourth: Any?, classId: Byte) {
      this.kind = classId
      this.first = first
      this.second = state
      this.third = function
      this.fourth = fourth
    }

    /**
     * Always sets kind to 2, which invoke handles in its theme branch.
     */
    public constructor(colorScheme: ColorScheme, shapes: Shapes, typography: Typography, content: ComposableLambdaImpl, changed: Int) {
      this.kind = 2.toByte()
      this.first = colorScheme
      this.second = shapes
      this.third = typography
      this.fourth = content
    }

    /**
     * Both arguments arrive as Any? so that one class can serve every kind. The first must be a
     * Composer, and for kinds 0 and 1 the second must be an Int, or the casts throw.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(composerValue: Any?, changedValue: Any?): Any? {
      when(kind.toInt()) {
        0 -> {

          val state = first as ComposeState

          val caption = second as MutableState<String>

          val onSend = third as Function1<String, Unit>

          val onBack = fourth as Function0<Unit>

          val composer = composerValue as Composer

          val changed = changedValue as Int

          // The body is skipped only when the low two bits equal 2 and the force bit is clear. For
          // example, changed = 2 lets the composer skip, while 0 or 3 run the body.
          if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {

            val fillMaxSize = Modifier.fillMaxSize()

            val surface = composer.consume(LocalColorScheme).surface

            // The background comes before the insets and padding, so the surface color also fills
            // behind the status and navigation bars while the content sits 16dp inside them.
            val columnModifier = fillMaxSize.background(surface, RectangleShape).statusBarsPadding().navigationBarsPadding().padding(16.dp)

            val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)

            val columnKeyHash = composer.compositeKeyHashCode.hashCode()

            val columnLocals = composer.currentCompositionLocalMap

            val columnMaterialized = materializeModifier(composer, columnModifier)

            // Creates the Column node on first insertion and reuses it otherwise, then writes its
            // policy, locals, key hash and modifier. The node stays open until the matching
            // endNode after all of its children.
            composer.startReusableNode()
            if (composer.inserting) {
              composer.createNode(ComposeUiNode.Constructor)
            } else {
              composer.useNode()
            }
            // Updater.set applies a value only on insertion or when it differs from the last one,
            // so unchanged values are not reassigned.
            Updater<ComposeUiNode>(composer).set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(columnLocals, ComposeUiNode.SetResolvedCompositionLocals)
            Updater<ComposeUiNode>(composer).set(columnKeyHash, ComposeUiNode.SetCompositeKeyHash)
            Updater<ComposeUiNode>(composer).reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            Updater<ComposeUiNode>(composer).set(columnMaterialized, ComposeUiNode.SetModifier)

            val rowPolicy = rowMeasurePolicy(Arrangement.Start, Alignment.CenterVertically, composer, 48)

            val rowKeyHash = composer.compositeKeyHashCode.hashCode()

            val rowLocals = composer.currentCompositionLocalMap

            val rowMaterialized = materializeModifier(composer, Modifier)

            composer.startReusableNode()
            if (composer.inserting) {
              composer.createNode(ComposeUiNode.Constructor)
            } else {
              composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(rowLocals, ComposeUiNode.SetResolvedCompositionLocals)
            Updater<ComposeUiNode>(composer).set(rowKeyHash, ComposeUiNode.SetCompositeKeyHash)
            Updater<ComposeUiNode>(composer).reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            Updater<ComposeUiNode>(composer).set(rowMaterialized, ComposeUiNode.SetModifier)

            IconButton(onClick = onBack, content = backButtonIcon, `$composer` = composer, `$changed` = 1572864, `$default` = 62)

            Text(text = stringResource(R.string.video_new, `$composer` = composer), style = composer.consume(LocalTypography).titleLarge,
                `$composer` = composer, `$changed` = 0, `$changed1` = 0, `$default` = 131070)

            // Closes only the Row, and the Column stays open so that the state-dependent content
            // stacks under the header.
            composer.endNode()

            // Processing shows only a progress bar. Ready and Uploading share the preview and
            // caption section. Idle emits an empty group, and any other state closes its group and
            // then throws NoWhenBranchMatchedException.
            if (state is ComposeState.Processing) {
              composer.startReplaceGroup(922394554)
              Progress(label = stringResource(R.string.video_processing, `$composer` = composer), progress = state.progress,
                  `$composer` = composer, `$changed` = 0)
              composer.endReplaceGroup()
            } else {
              val isReady = state is ComposeState.Ready
              if (!isReady && state !is ComposeState.Uploading) {
                if (state != ComposeState.Idle) {
                  composer.startReplaceGroup(922394349)
                  composer.endReplaceGroup()
                  throw NoWhenBranchMatchedException()
                }
                // Idle still opens and closes a group, so every state leaves a group at this
                // position in the composition.
                composer.startReplaceGroup(922452057)
                composer.endReplaceGroup()
              } else {
                composer.startReplaceGroup(-1470354826)

                // The video comes from Ready when present and otherwise from Uploading, and the
                // second cast cannot fail because this branch is entered only for those two
                // states.
                val ready = if (isReady) state as ComposeState.Ready else null

                val video: PreparedVideo = ready?.video ?: (state as ComposeState.Uploading).video

                val fillMaxWidth = Modifier.fillMaxWidth()

                // Weight 1 with fill makes the preview take the column height left over by the
                // header and the controls below. Padding comes before the clip, so the rounded
                // black area sits inside the 12dp vertical gap.
                val boxModifier = LayoutWeightElement(1f, true).then(fillMaxWidth).padding(vertical = 12.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Color.Black, RectangleShape)

                val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)

                val boxKeyHash = composer.compositeKeyHashCode.hashCode()

                val boxLocals = composer.currentCompositionLocalMap

                val boxMaterialized = materializeModifier(composer, boxModifier)

                composer.startReusableNode()
                if (composer.inserting) {
                  composer.createNode(ComposeUiNode.Constructor)
                } else {
                  composer.useNode()
                }
                Updater<ComposeUiNode>(composer).set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
                Updater<ComposeUiNode>(composer).set(boxLocals, ComposeUiNode.SetResolvedCompositionLocals)
                Updater<ComposeUiNode>(composer).set(boxKeyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater<ComposeUiNode>(composer).reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
                Updater<ComposeUiNode>(composer).set(boxMaterialized, ComposeUiNode.SetModifier)

                val uri = Uri.fromFile(video.file).toString()

                // Reuses the bare fillMaxSize modifier built for the column, so the surface fills
                // the preview box.
                PlayerSurface(uri, fillMaxSize, `$composer` = composer, `$changed` = 432)

                composer.endNode()

                // The trimming note appears only when the prepared video reports that it was
                // trimmed.
                if (video.trimmed) {
                  composer.startReplaceGroup(-1469917695)
                  val trimmedText = stringResource(R.string.video_trimmed, `$composer` = composer)
                  val bodySmall = composer.consume(LocalTypography).bodySmall
                  Text(text = trimmedText, color = composer.consume(LocalColorScheme).onSurfaceVariant, style = bodySmall,
                      `$composer` = composer, `$changed` = 0, `$changed1` = 0, `$default` = 131066)
                  composer.endReplaceGroup()
                } else {
                  composer.startReplaceGroup(-1469761331)
                  composer.endReplaceGroup()
                }

                // Reading caption.value here subscribes this body to caption changes, so typing
                // recomposes the field with the new text.
                val captionValue = caption.value

                val captionModifier = fillMaxWidth.padding(top = 8.dp)

                // The change callback is cached in the slot table and rebuilt only on first
                // composition or when a different caption state object arrives.
                val captionChanged = composer.changed(caption)

                var onCaptionChange = composer.rememberedValue()
                if (captionChanged || onCaptionChange == Composer.Empty) {
                  onCaptionChange = { value: String -> caption.value = value }
                  composer.updateRememberedValue(onCaptionChange)
                }

                // The supporting text reads caption.value itself and shows its length; for
                // example, a caption of "hello" shows 5.
                val captionSupport = rememberComposableLambda(-1944762435, { supportComposer: Composer, _: Int ->
                  Text(text = caption.value.length.toString(), `$composer` = supportComposer, `$changed` = 0, `$changed1` = 0, `$default` = 131070)
                }, composer)

                // enabled follows isReady, so the field is disabled during upload while the typed
                // caption stays in the shared state.
                OutlinedTextField(value = captionValue, onValueChange = onCaptionChange as (String) -> Unit, modifier = captionModifier,
                    enabled = isReady, label = captionLabel, supportingText = captionSupport,
                    `$composer` = composer, `$changed` = 1573248, `$changed1` = 384, `$default` = 8384432)

                // During upload the progress bar takes the place of the send button.
                if (state is ComposeState.Uploading) {
                  composer.startReplaceGroup(-1469173447)
                  Progress(label = stringResource(R.string.video_uploading, `$composer` = composer), progress = state.progress,
                      `$composer` = composer, `$changed` = 0)
                  composer.endReplaceGroup()
                } else {
                  composer.startReplaceGroup(-1469048424)
                  // Uses or rather than || so that both changed calls run every time, because each
                  // call reads and writes a slot and skipping one would shift the slots after it.
                  val sendChanged = composer.changed(onSend) or composer.changed(caption)
                  var onSendClick = composer.rememberedValue()
                  if (sendChanged || onSendClick == Composer.Empty) {
                    // The click reads caption.value when it is pressed, so the latest text is sent
                    // rather than the text at composition time.
                    onSendClick = { onSend(caption.value) }
                    composer.updateRememberedValue(onSendClick)
                  }
                  Button(onClick = onSendClick as () -> Unit, modifier = fillMaxWidth.padding(top = 8.dp), content = sendButtonLabel,
                      `$composer` = composer, `$changed` = 805306416, `$default` = 508)
                  composer.endReplaceGroup()
                }

                composer.endReplaceGroup()
              }
            }

            // Closes the Column opened at the top of this body, which every start above needs.
            composer.endNode()

          } else {
            composer.skipToGroupEnd()
          }

          return Unit

        }

        1 -> {

          val modifier = first as Modifier

          val anchorCoordinates = second as MutableState<LayoutCoordinates?>

          val content = third as ComposableLambdaImpl

          val provider = fourth as BasicTextContextMenuProvider

          val composer = composerValue as Composer

          val changed = changedValue as Int

          if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {

            // The positioning callback is cached without keys, so it keeps writing to the
            // coordinates holder seen on first composition even if a later call passes another
            // one.
            var onPositioned = composer.rememberedValue()
            if (onPositioned == Composer.Empty) {
              onPositioned = { coordinates: LayoutCoordinates -> anchorCoordinates.value = coordinates }
              composer.updateRememberedValue(onPositioned)
            }

            // After each layout pass, the box's coordinates are written into the shared holder for
            // the menu.
            val positionedModifier = modifier.onGloballyPositioned(onPositioned as (LayoutCoordinates) -> Unit)

            val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, true)

            val boxKeyHash = composer.compositeKeyHashCode.hashCode()

            val boxLocals = composer.currentCompositionLocalMap

            val boxMaterialized = materializeModifier(composer, positionedModifier)

            composer.startReusableNode()
            if (composer.inserting) {
              composer.createNode(ComposeUiNode.Constructor)
            } else {
              composer.useNode()
            }
            Updater<ComposeUiNode>(composer).set(boxPolicy, ComposeUiNode.SetMeasurePolicy)
            Updater<ComposeUiNode>(composer).set(boxLocals, ComposeUiNode.SetResolvedCompositionLocals)
            Updater<ComposeUiNode>(composer).set(boxKeyHash, ComposeUiNode.SetCompositeKeyHash)
            Updater<ComposeUiNode>(composer).reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            Updater<ComposeUiNode>(composer).set(boxMaterialized, ComposeUiNode.SetModifier)

            // The content is emitted first and the menu last, so the menu is the final child of
            // the box.
            content.invoke(composer, 0)

            var anchor = composer.rememberedValue()
            if (anchor == Composer.Empty) {
              // The anchor lambda reads the holder only when the menu calls it and casts the
              // result to non-null, so it must not run before the box has been positioned once.
              anchor = { anchorCoordinates.value as LayoutCoordinates }
              composer.updateRememberedValue(anchor)
            }

            // The anchor is passed as a function rather than as coordinates, so the menu always
            // gets the latest position.
            provider.ContextMenu(anchor as () -> LayoutCoordinates, `$composer` = composer, `$changed` = 6)

            composer.endNode()

          } else {
            composer.skipToGroupEnd()
          }

          return Unit

        }

        else -> {

          val composer = composerValue as Composer

          // Applies the stored color scheme, shapes and typography around the stored content, and
          // changed flags of 1 make MaterialTheme execute rather than skip.
          MaterialTheme(colorScheme = first as ColorScheme, shapes = second as Shapes, typography = third as Typography, content = fourth as ComposableLambdaImpl, `$composer` = composer, `$changed` = updateChangedFlags(1))

          return Unit

        }

      }

    }

}
