/*
 * One WebRTC peer connection for one call, built by CallManager.newSession and disposed in finish.
 * It sends the microphone and, once startCamera has run, the camera (whose frames also go to
 * localVideoSink for the preview); the peer's video track goes into remoteVideoSink and is reported
 * through onRemoteVideo. createOffer and acceptOffer wait for ICE gathering to complete, so the SDP
 * they return carries every candidate and nothing trickles. ICE connection states go to onIceState
 * and failures that arrive after a call returned (such as a rejected remote answer) to onError; all
 * callbacks come on WebRTC's threads.
 */
package com.dalvebex.app.data.call

import android.content.Context
import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The media and session descriptions of one call: mic audio, an optional camera, and the peer's
 * tracks, over a single [PeerConnection].
 */
class WebRtcSession(
    private val context: Context,
    private val factory: PeerConnectionFactory,
    private val eglBase: EglBase,
    iceServers: List<PeerConnection.IceServer>,
    private val onIceState: (PeerConnection.IceConnectionState) -> Unit,
    private val onError: (String) -> Unit,
    private val onRemoteVideo: () -> Unit,
) {
    /** Frames of the local camera, for the preview renderer. */
    val localVideoSink = ProxyVideoSink()

    /** Frames of the peer's video track, for the full-screen renderer. */
    val remoteVideoSink = ProxyVideoSink()

    /** Completed when ICE gathering is done, so the local description holds every candidate. */
    private val gathered = CompletableDeferred<Unit>()

    @Volatile
    private var remoteVideoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null

    private val peerConnection: PeerConnection = factory.createPeerConnection(
        PeerConnection.RTCConfiguration(iceServers),
        object : PeerConnection.Observer {
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) =
                onIceState(newState)

            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
                if (newState == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(Unit)
            }

            override fun onTrack(transceiver: RtpTransceiver) {
                // Remote audio plays by itself; only video needs a sink.
                val track = transceiver.receiver.track() as? VideoTrack ?: return
                remoteVideoTrack = track
                track.addSink(remoteVideoSink)
                onRemoteVideo()
            }
        },
    ) ?: error("no PeerConnection")

    private val audioSource: AudioSource = factory.createAudioSource(MediaConstraints())
    private val audioTrack: AudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource).also {
        peerConnection.addTrack(it, listOf(STREAM_ID))
    }

    /** True once [startCamera] has opened a camera. */
    val hasCamera: Boolean get() = capturer != null

    /** Whether the camera in use faces the user. */
    @Volatile
    var frontCamera: Boolean = true
        private set

    /**
     * Opens the front camera (else the first one) and sends it; does nothing when the camera may
     * not be used, there is none, or it is already open. Call before [createOffer] / [acceptOffer].
     */
    fun startCamera(cameraAllowed: Boolean) {
        if (!cameraAllowed || capturer != null) return
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        val name = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull() ?: return
        val camera = enumerator.createCapturer(name, null) ?: return
        val helper = SurfaceTextureHelper.create("CallCamera", eglBase.eglBaseContext)
        val source = factory.createVideoSource(false)
        camera.initialize(helper, context, source.capturerObserver)
        camera.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS)
        val track = factory.createVideoTrack(VIDEO_TRACK_ID, source)
        track.addSink(localVideoSink)
        peerConnection.addTrack(track, listOf(STREAM_ID))
        frontCamera = enumerator.isFrontFacing(name)
        capturer = camera
        textureHelper = helper
        videoSource = source
        videoTrack = track
    }

    /** Creates and applies the offer; returns its SDP with all candidates. */
    suspend fun createOffer(video: Boolean): String {
        val offer = createDescription { peerConnection.createOffer(it, constraints(video)) }
        setDescription { peerConnection.setLocalDescription(it, offer) }
        return completeLocalDescription()
    }

    /** Applies the peer's offer [sdp], then creates and applies the answer; returns its SDP. */
    suspend fun acceptOffer(sdp: String, video: Boolean): String {
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        setDescription { peerConnection.setRemoteDescription(it, offer) }
        val answer = createDescription { peerConnection.createAnswer(it, constraints(video)) }
        setDescription { peerConnection.setLocalDescription(it, answer) }
        return completeLocalDescription()
    }

    /** Applies the peer's answer [sdp]; a failure is reported through onError. */
    fun setRemoteAnswer(sdp: String) {
        peerConnection.setRemoteDescription(
            SdpCallbacks(onFailure = { onError("remote answer: $it") }),
            SessionDescription(SessionDescription.Type.ANSWER, sdp),
        )
    }

    /** Sends the microphone or silence. */
    fun setMicEnabled(enabled: Boolean) {
        audioTrack.setEnabled(enabled)
    }

    /** Starts or stops the camera; does nothing without one. */
    fun setCameraEnabled(enabled: Boolean) {
        val camera = capturer ?: return
        videoTrack?.setEnabled(enabled)
        if (enabled) camera.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS) else camera.stopCapture()
    }

    /**
     * Turns to the other camera; returns true when the front camera is now in use (unchanged if
     * the switch failed), null without a camera.
     */
    suspend fun switchCamera(): Boolean? {
        val camera = capturer ?: return null
        return suspendCancellableCoroutine { cont ->
            camera.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    frontCamera = isFrontCamera
                    cont.resume(isFrontCamera)
                }

                override fun onCameraSwitchError(errorDescription: String) {
                    Log.w(TAG, "camera switch failed: $errorDescription")
                    cont.resume(frontCamera)
                }
            })
        }
    }

    /** Logs the candidate pair ICE selected: direct (host, srflx) or relayed through TURN. */
    fun logSelectedPath() {
        peerConnection.getStats { report ->
            val stats = report.statsMap
            val pair = stats.values.firstOrNull {
                it.type == "candidate-pair" && it.members["nominated"] == true
            } ?: return@getStats
            val local = stats[pair.members["localCandidateId"]]
            val remote = stats[pair.members["remoteCandidateId"]]
            Log.i(TAG, "selected path: ${describe(local)} -> ${describe(remote)}")
        }
    }

    /** Stops the camera and frees the connection and its media; the session is unusable after. */
    fun dispose() {
        videoTrack?.removeSink(localVideoSink)
        remoteVideoTrack?.removeSink(remoteVideoSink)
        localVideoSink.target = null
        remoteVideoSink.target = null
        capturer?.let {
            runCatching { it.stopCapture() }
            it.dispose()
        }
        // Disposing the connection also frees the tracks it sends and receives.
        peerConnection.dispose()
        videoSource?.dispose()
        audioSource.dispose()
        textureHelper?.dispose()
        capturer = null
        textureHelper = null
        videoSource = null
        videoTrack = null
        remoteVideoTrack = null
    }

    /** Waits for ICE gathering (at most [GATHERING_TIMEOUT_MS]) and returns the local SDP. */
    private suspend fun completeLocalDescription(): String {
        withTimeoutOrNull(GATHERING_TIMEOUT_MS) { gathered.await() }
        return peerConnection.localDescription?.description ?: error("no local description")
    }

    private fun constraints(video: Boolean) = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", video.toString()))
    }

    private fun describe(candidate: RTCStats?): String = candidate?.members?.let {
        "${it["candidateType"]} ${it["protocol"]} ${it["address"]}:${it["port"]}"
    } ?: "unknown"

    /** Runs a create call and returns the description it creates. */
    private suspend fun createDescription(start: (SdpObserver) -> Unit): SessionDescription =
        suspendCancellableCoroutine { cont ->
            start(
                SdpCallbacks(
                    onCreated = { cont.resume(it) },
                    onFailure = { cont.resumeWithException(IllegalStateException(it)) },
                ),
            )
        }

    /** Runs a set call and returns when it has been applied. */
    private suspend fun setDescription(start: (SdpObserver) -> Unit): Unit =
        suspendCancellableCoroutine { cont ->
            start(
                SdpCallbacks(
                    onSet = { cont.resume(Unit) },
                    onFailure = { cont.resumeWithException(IllegalStateException(it)) },
                ),
            )
        }

    /** An [SdpObserver] handing success and failure to the given functions. */
    private class SdpCallbacks(
        private val onCreated: (SessionDescription) -> Unit = {},
        private val onSet: () -> Unit = {},
        private val onFailure: (String) -> Unit,
    ) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = onCreated(sdp)
        override fun onSetSuccess() = onSet()
        override fun onCreateFailure(error: String) = onFailure(error)
        override fun onSetFailure(error: String) = onFailure(error)
    }

    companion object {
        private const val TAG = "WebRtcSession"
        private const val STREAM_ID = "call"
        private const val AUDIO_TRACK_ID = "mic"
        private const val VIDEO_TRACK_ID = "camera"
        private const val VIDEO_WIDTH = 1280
        private const val VIDEO_HEIGHT = 720
        private const val VIDEO_FPS = 30

        /** Longest wait for ICE gathering; the SDP then carries the candidates found so far. */
        private const val GATHERING_TIMEOUT_MS = 5_000L
    }
}
