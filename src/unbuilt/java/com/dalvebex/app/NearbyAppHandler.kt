/*
 * Routes one argument to one of sixteen actions, chosen by classId, on the bound receiver:
 * deleting a chat, clickable focus changes, text-field key handling, context-menu clicks and
 * filters, profile, chat and video view-model actions, or passing a failure to a job node. Every
 * branch casts the receiver and arg to the types it expects, so a mismatched classId fails with a
 * ClassCastException before any work is done. Most branches only build a block with asBlock and
 * hand it to busy, runSend or viewModelScope.launch.
 */
package com.dalvebex.app

import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import androidx.compose.foundation.AbstractClickableNode
import androidx.compose.foundation.`AbstractClickableNode$handlePressInteractionRelease$1$1`
import androidx.compose.foundation.`AbstractClickableNode$onKeyEvent$1`
import androidx.compose.foundation.text.TextFieldKeyInput
import androidx.compose.foundation.text.isTypedEvent
import androidx.compose.foundation.text.platformDefaultKeyMapping
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuGestureNode
import androidx.compose.foundation.text.contextmenu.provider.LocalTextContextMenuDropdownProvider
import androidx.compose.foundation.text.selection.TextFieldPreparedSelection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.viewModelScope

import coil3.`RealImageLoader$execute$2`

import com.dalvebex.app.data.call.`WebRtcSession$$ExternalSyntheticLambda0`
import com.dalvebex.app.ui.chat.ChatListUiState
import com.dalvebex.app.ui.chat.ChatListViewModel
import com.dalvebex.app.ui.chat.ChatViewModel
import com.dalvebex.app.ui.chat.`ChatViewModel$runSend$1`
import com.dalvebex.app.ui.chat.`ChatViewModel$sendImage$1`
import com.dalvebex.app.ui.chat.`ChatViewModel$sendText$1`
import com.dalvebex.app.ui.profile.MyProfileViewModel
import com.dalvebex.app.ui.profile.`MyProfileViewModel$refresh$1`
import com.dalvebex.app.ui.profile.ProfileForm
import com.dalvebex.app.ui.video.ComposeState
import com.dalvebex.app.ui.video.VideosViewModel

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.JobNode
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import net.nearbyapp.R

/** Bound function reference whose target is selected by [classId]. */
class NearbyAppHandler(
  arity: Int,
  receiver: Any?,
  owner: Class<*>,
  name: String,
  signature: String,
  flags: Int,
  @JvmField val classId: Byte
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {

  override fun invoke(arg: Any?): Any? {
    val receiver = this.receiver
    when (classId.toInt()) {
      0 -> {
        val peerUserId = (arg as Number).toLong()
        val model = receiver as ChatListViewModel
        // Any running refresh is cancelled before the rows are deleted.
        model.refreshJob?.cancel(null)
        val db: SQLiteDatabase = model.chatRepository.historyStore.writableDatabase
        // Both deletes run in one transaction: if either throws, endTransaction runs without
        // setTransactionSuccessful and neither delete is kept.
        db.beginTransaction()
        try {
          db.delete("messages", "peer_user_id = ?", arrayOf(peerUserId.toString()))
          db.delete("conversations", "peer_user_id = ?", arrayOf(peerUserId.toString()))
          db.setTransactionSuccessful()
        } finally {
          db.endTransaction()
        }
        // Notification ids are derived from the peer id.
        NotificationManagerCompat.from(model.application).cancel(null, (peerUserId % 1000000000L).toInt())
        // Removes the deleted peer's rows from the list in memory, so they disappear without a
        // reload from the database.
        model._uiState.update { state ->
          ChatListUiState(state.conversations.filter { it.summary.peerUserId != peerUserId })
        }
        return Unit
      }
      1 -> {
        val focused = arg as Boolean
        val node = receiver as AbstractClickableNode
        val keyPresses = node.currentKeyPressInteractions
        if (focused) {
          node.initializeIndicationAndInteractionSourceIfNeeded()
        } else {
          // With no interaction source, nothing is launched. The tracked presses are still dropped
          // below.
          if (node.interactionSource != null) {
            // Each block is launched with the press object before the map is cleared on the next
            // lines.
            keyPresses.forEachValue { press ->
              node.coroutineScope.launch(
                block = `AbstractClickableNode$onKeyEvent$1`(node, press, null, 1.toByte()).asBlock()
              )
            }
            val pointerPress = node.indirectPointerPressInteraction
            if (pointerPress != null) {
              node.coroutineScope.launch(
                block = `AbstractClickableNode$onKeyEvent$1`(node, pointerPress, null, 2.toByte()).asBlock()
              )
            }
          }
          keyPresses.clear()
          node.indirectPointerPressInteraction = null
          node.onCancelKeyInput()
        }
        return Unit
      }
      2 -> {
        val keyEvent = arg as KeyEvent
        val input = receiver as TextFieldKeyInput
        val preparedSelectionState = input.preparedSelectionState
        val editable = input.editable
        // Only typed events go through keyCombiner. It may return null, for example while a
        // combining key is held, and the event then falls through to command mapping.
        val codePoint = if (keyEvent.isTypedEvent) input.keyCombiner.consume(keyEvent) else null
        val commit = if (codePoint != null) {
          CommitTextCommand(StringBuilder().appendCodePoint(codePoint).toString(), 1)
        } else {
          null
        }
        if (commit != null) {
          // A typed character on a read-only field is reported as not consumed.
          if (!editable) return false
          input.apply(listOf(commit))
          // Clears the cached horizontal position, so the next vertical cursor move measures from
          // the new cursor.
          preparedSelectionState.cachedX = null
          return true
        }
        // Key-up and other non-down events are never mapped to commands.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        val command = platformDefaultKeyMapping.map(keyEvent)
        // Unmapped keys are declined. Text-editing commands are declined when the field is not
        // editable, while movement and selection commands still run.
        if (command == null || (command.editsText && !editable)) return false
        val consumed = Ref.BooleanRef()
        // Starts as consumed. The executing block receives this ref, and its final value is what
        // the branch returns.
        consumed.element = true
        val execute = `WebRtcSession$$ExternalSyntheticLambda0`(command, input, consumed, 7.toByte())
        val value = input.value
        val selection = TextFieldPreparedSelection(
          value,
          input.offsetMapping,
          input.state.layoutResult,
          preparedSelectionState
        )
        execute.invoke(selection)
        // onValueChange is called only when the command changed the text or the selection, so pure
        // no-ops send no update.
        if (selection.selection != value.selection || selection.annotatedString != value.annotatedString) {
          input.onValueChange(value.copy(annotatedString = selection.annotatedString, selection = selection.selection))
        }
        // Set after every mapped command, even one that changed nothing.
        input.undoManager.forceNextSnapshot = true
        return consumed.element
      }
      3 -> {
        val position = (arg as Offset).packedValue
        val node = receiver as TextContextMenuGestureNode
        val provider = node.currentValueOf(LocalTextContextMenuDropdownProvider)
        // Without a dropdown provider, the click is ignored.
        if (provider != null) {
          val dataProvider = TextContextMenuGestureNode.ClickTextContextMenuDataProvider(node, position)
          node.coroutineScope.launch(
            block = `AbstractClickableNode$handlePressInteractionRelease$1$1`(
              node,
              position,
              provider,
              dataProvider,
              null
            ).asBlock()
          )
        }
        return Unit
      }
      4 -> {
        @Suppress("UNCHECKED_CAST")
        ((receiver as TextContextMenuBuilderScope).filters as MutableList<Any?>).add(arg as Function1<*, *>)
        return Unit
      }
      5 -> {
        val form = arg as ProfileForm
        val model = receiver as MyProfileViewModel
        // busy receives only the block here. The busy calls that follow also pass a map from
        // HTTP-style status 400 to a message resource.
        model.busy(block = `ChatViewModel$sendText$1`(model, form, null, 6.toByte()).asBlock())
        return Unit
      }
      6 -> {
        val uri = arg as Uri
        val model = receiver as MyProfileViewModel
        model.busy(
          mapOf(400 to R.string.error_avatar_invalid),
          block = `ChatViewModel$sendImage$1`(model, uri, null, 2.toByte()).asBlock()
        )
        return Unit
      }
      7 -> {
        val id = (arg as Number).toLong()
        val model = receiver as MyProfileViewModel
        model.busy(block = `MyProfileViewModel$refresh$1`(model, id, null, 1.toByte()).asBlock())
        return Unit
      }
      8 -> {
        val id = (arg as Number).toLong()
        val model = receiver as MyProfileViewModel
        model.busy(block = `MyProfileViewModel$refresh$1`(model, id, null, 2.toByte()).asBlock())
        return Unit
      }
      9 -> {
        val email = arg as String
        val model = receiver as MyProfileViewModel
        // Unlike the other busy calls, this one also passes true as its second argument.
        model.busy(
          mapOf(400 to R.string.error_invalid_email),
          true,
          `ChatViewModel$sendText$1`(model, email, null, 5.toByte()).asBlock()
        )
        return Unit
      }
      10 -> {
        val messageId = (arg as Number).toLong()
        // Toggles the message in the current selection.
        (receiver as ChatViewModel)._uiState.update { state ->
          val selected = if (state.selectedIds.contains(messageId)) {
            state.selectedIds - messageId
          } else {
            state.selectedIds + messageId
          }
          state.copy(selectedIds = selected)
        }
        return Unit
      }
      11 -> {
        val text = arg as String
        val model = receiver as ChatViewModel
        // Empty or whitespace-only text, such as "  ", sends nothing.
        if (!text.isBlank()) {
          model.runSend(`ChatViewModel$sendText$1`(model, text, null, 0.toByte()).asBlock())
        }
        return Unit
      }
      12 -> {
        val uri = arg as Uri
        val model = receiver as ChatViewModel
        model.runSend(`ChatViewModel$sendImage$1`(model, uri, null, 0.toByte()).asBlock())
        return Unit
      }
      13 -> {
        val uri = arg as Uri
        val model = receiver as VideosViewModel
        // The previous compose job is cancelled before a new one is stored, so only the latest
        // uri's job stays referenced.
        model.composeJob?.cancel(null)
        model.composeJob = model.viewModelScope.launch(
          block = `ChatViewModel$runSend$1`(model, uri, null, 12.toByte()).asBlock()
        )
        return Unit
      }
      14 -> {
        val text = arg as String
        val model = receiver as VideosViewModel
        // Proceeds only when the compose state is Ready. Any other state makes this call do
        // nothing.
        val ready = model._uiState.value.compose as? ComposeState.Ready
        if (ready != null) {
          // Overwrites composeJob without cancelling the job it held.
          model.composeJob = model.viewModelScope.launch(
            block = `RealImageLoader$execute$2`(model, ready, text, null, 26.toByte()).asBlock()
          )
        }
        return Unit
      }
      15 -> {
        val text = arg as String
        val model = receiver as VideosViewModel
        // The launched job is not stored, so later calls neither cancel nor replace it.
        model.viewModelScope.launch(
          block = `ChatViewModel$runSend$1`(model, text, null, 11.toByte()).asBlock()
        )
        return Unit
      }
      else -> {
        (receiver as JobNode).invoke(arg as Throwable?)
        // Any classId outside 0 to 15 ends here, after arg, as a nullable Throwable, has been
        // passed to the receiver JobNode.
        return Unit
      }
    }
  }

  /** Hands a compiled suspend block to an API that expects its function type. */
  @Suppress("UNCHECKED_CAST")
  private fun <T> Any.asBlock(): T = this as T
}
