/*
 * Hosts the call screen. Started with the START action from a conversation, it asks for the
 * microphone (and the camera for a video call) and then starts the outgoing call; opened for an
 * incoming call it shows the ringing call, and answering asks for the same permissions first. The
 * buttons act on CallManager, and the activity closes once the call has reset.
 */
package com.dalvebex.app.ui.call

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.call.CallPhase
import kotlinx.coroutines.launch

/** The screen of the current call. */
class CallActivity : ComponentActivity() {
    private val callManager by lazy { (application as NearbyApplication).callManager }

    /** What to do once the permission answer arrives, given whether the camera may be used. */
    private var afterPermissions: ((Boolean) -> Unit)? = null

    private val permissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            afterPermissions?.invoke(granted[Manifest.permission.CAMERA] == true)
            afterPermissions = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null && intent.action == ACTION_START) {
            val video = intent.getBooleanExtra("video", false)
            withPermissions(video) { cameraAllowed ->
                callManager.startOutgoing(
                    intent.getLongExtra("peer_id", 0L),
                    intent.getStringExtra("peer_name").orEmpty(),
                    intent.getStringExtra("peer_avatar"),
                    video,
                    cameraAllowed,
                )
            }
        }
        // The call resets to IDLE a moment after it ends; the screen goes with it.
        lifecycleScope.launch {
            var sawCall = false
            callManager.state.collect { state ->
                if (state.phase != CallPhase.IDLE) sawCall = true else if (sawCall) finish()
            }
        }
        setContent {
            val state by callManager.state.collectAsStateWithLifecycle()
            CallScreen(
                state = state,
                errorRes = state.errorRes,
                eglContext = callManager.eglBase.eglBaseContext,
                localSinkProvider = callManager::localVideoSink,
                remoteSinkProvider = callManager::remoteVideoSink,
                actions = CallActions(
                    onAnswer = ::answer,
                    onDecline = { callManager.decline() },
                    onHangup = { callManager.hangup() },
                    onToggleMute = { callManager.toggleMute() },
                    onToggleSpeaker = { callManager.toggleSpeaker() },
                    onToggleCamera = { callManager.toggleCamera() },
                    onSwitchCamera = { callManager.switchCamera() },
                ),
            )
        }
    }

    /** Answers the ringing call once the microphone (and, for video, the camera) is granted. */
    fun answer() {
        withPermissions(callManager.state.value.video) { cameraAllowed -> callManager.accept(cameraAllowed) }
    }

    private fun withPermissions(video: Boolean, then: (Boolean) -> Unit) {
        afterPermissions = then
        val wanted = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA.takeIf { video })
        permissions.launch(wanted.toTypedArray())
    }

    companion object {
        /** Starts an outgoing call with the extras peer_id, peer_name, peer_avatar and video. */
        const val ACTION_START = "net.nearbyapp.call.START"
    }
}
