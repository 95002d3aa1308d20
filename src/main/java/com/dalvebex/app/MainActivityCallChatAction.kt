/*
 * Starts a voice or video call with the peer of the open chat. It closes the call dialog first,
 * then passes the peer's id, nickname and large avatar URL to CallActivity.
 */
package com.dalvebex.app

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalvebex.app.ui.call.CallActivity
import com.dalvebex.app.ui.chat.ChatUiState

internal class MainActivityCallChatAction(
    private val context: Context,
    private val chat: OpenChat,
    private val video: Boolean,
    private val callDialogState: MutableState<Boolean>,
    private val chatState: State<ChatUiState>,
) : Function0<Unit> {
    override fun invoke() {
            callDialogState.value = false
            val peerId = chat.peerUserId
            val peerName = chat.nickname
            // The avatar is read from chat state when the action runs, not when it is built, so it
            // reflects the most recently loaded chat.
            val peerAvatarUrl = chatState.value.peerAvatarLargeUrl
            context.startActivity(
                Intent(context, CallActivity::class.java)
                    .setAction(CallActivity.ACTION_START)
                    .putExtra("peer_id", peerId)
                    .putExtra("peer_name", peerName)
                    .putExtra("peer_avatar", peerAvatarUrl)
                    .putExtra("video", video),
            )
        }
}
