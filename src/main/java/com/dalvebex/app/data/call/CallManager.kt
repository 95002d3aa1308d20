/*
 * Runs a single one-to-one voice or video call at a time, driving it from two inputs: user actions
 * through the public methods and peer signals collected from the chat repository into onSignal. A
 * call moves from INCOMING or OUTGOING through CONNECTING to CONNECTED, and every path ends in
 * finish, the only place that tears down the session, audio, service and timers and writes a log
 * line into chat history. Ring, connect and ICE-disconnect timers are separate jobs keyed by call
 * id. The WebRTC session is built by newSession, and its ICE callbacks come back through
 * onIceState to move the phase.
 */
package com.dalvebex.app.data.call

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalvebex.app.data.chat.ChatRepository
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.profile.ProfileRepository
import com.dalvebex.app.ui.call.CallActivity
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.nearbyapp.R
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule
import retrofit2.HttpException

/**
 * Owns the call signalling, the WebRTC session, the call audio and the call
 * state; the UI renders [state].
 *
 * Everything runs on [scope] (single-threaded), and delayed work compares the
 * call id it started with against the current one, so a late callback from an
 * ended call can never act on the next one.
 */
class CallManager(
    private val context: Context,
    private val chatRepository: ChatRepository,
    private val profileRepository: ProfileRepository,
) {

    /**
     * One-at-a-time dispatch means the mutable fields (session, the jobs, pendingOfferSdp,
     * seenSignals) are only touched from one coroutine at a time and need no locks; SupervisorJob
     * keeps a failing child, such as a send, from cancelling the signal collector.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    /**
     * startCall is paired with stopCall in finish, and tones started on ringing or ringback are
     * stopped on accept, answer or connect.
     */
    private val audio = CallAudio(context)

    /**
     * Written only from coroutines on scope; finish sets ENDED and a delayed job later replaces it
     * with a fresh CallState.
     */
    private val _state = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = _state.asStateFlow()

    /** Shared by the PeerConnectionFactory and the WebRTC session. */
    val eglBase: EglBase by lazy { EglBase.create() }

    /**
     * Built on the first newSession and reused for every later call; initialize has to run before
     * builder is used.
     */
    private val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .createInitializationOptions(),
        )
        // Asks the device for its hardware echo canceller and noise suppressor for call audio.
        val audioModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true),
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /**
     * Non-null from newSession until finish disposes it; toggles and sinks quietly do nothing
     * while it is null.
     */
    private var session: WebRtcSession? = null
    /**
     * callJob runs session setup; timeoutJob holds either the ring timer or the connect timer,
     * since startConnectTimeout cancels whatever was there; disconnectJob is the ICE DISCONNECTED
     * grace timer.
     */
    private var callJob: Job? = null
    private var timeoutJob: Job? = null
    private var disconnectJob: Job? = null

    /** SDP of the incoming offer, kept until the call is accepted or ends. */
    private var pendingOfferSdp: String? = null

    /** Keys ("callId:kind") of signals already handled, so a repeated signal is ignored. */
    private val seenSignals = SeenSignalsMap()

    /**
     * The collector lives as long as scope and hands each signal to onSignal one after another.
     */
    init {
        // Call signals arrive through the chat repository.
        chatRepository.callSignals
            .onEach { onSignal(it) }
            .launchIn(scope)
    }

    /**
     * Sets OUTGOING state, starts the service and call audio, then in callJob fetches ICE servers,
     * builds a session, optionally starts the camera, sends the offer and arms the ring timer.
     */
    fun startOutgoing(
        peerUserId: Long,
        peerName: String,
        peerAvatarUrl: String?,
        video: Boolean,
        cameraAllowed: Boolean,
    ): Job = scope.launch {
        // A second outgoing call while any call is active is silently dropped.
        if (_state.value.isActive) return@launch

        // The caller picks the call id; the callee later adopts the same id from the offer, so
        // both ends match signals on it.
        val callId = UUID.randomUUID().toString()
        // State must hold the new call id before callJob runs, because newSession reads the id
        // from state and captures it for its callbacks.
        _state.value = CallState(
            phase = CallPhase.OUTGOING,
            callId = callId,
            peerUserId = peerUserId,
            peerName = peerName,
            peerAvatarUrl = peerAvatarUrl,
            video = video,
            isOutgoing = true,
            speakerOn = video,
        )
        CallService.start(context)
        audio.startCall(video)
        // Runs after state is set because it reads video and speakerOn; a voice call starts on the
        // earpiece, so proximity screen-off turns on.
        updateProximity()

        // Setup runs as its own job so finish can cancel it midway, for example when the user
        // hangs up while ICE servers are still being fetched.
        callJob = scope.launch {
            try {
                val session = newSession().apply {
                    if (video) startCamera(cameraAllowed)
                }
                _state.update { it.copy(cameraOn = session.hasCamera, frontCamera = session.frontCamera) }
                val offer = session.createOffer(video)
                chatRepository.sendCallSignal(
                    peerUserId,
                    CallSignal(
                        callId = callId,
                        kind = "offer",
                        video = video,
                        sdp = offer,
                    ),
                    true,
                )

                // No answer within the window → stop ringing and record the attempt.
                timeoutJob = scope.launch {
                    // The ring timer is armed only after the offer has been sent, so the 45 s
                    // count starts from delivery.
                    delay(RING_TIMEOUT_MS)
                    if (isCurrent(callId) && _state.value.phase == CallPhase.OUTGOING) {
                        sendSignal("hangup")
                        finish(Outcome.NO_ANSWER)
                    }
                }
            } catch (e: Exception) {
                // Any failure in fetching servers, building the session, creating the offer or
                // sending it lands here; errorFor turns it into the message shown on the ended
                // call.
                Log.w(TAG, "offer setup failed", e)
                sendSignal("hangup")
                finish(Outcome.FAILED, errorFor(e))
            }
        }
    }

    /**
     * Only acts while INCOMING and an offer SDP is held; otherwise the call is not waiting to be
     * answered.
     */
    fun accept(cameraAllowed: Boolean): Job = scope.launch {
        val current = _state.value
        val offerSdp = pendingOfferSdp
        if (current.phase != CallPhase.INCOMING || offerSdp == null) return@launch
        val callId = current.callId

        audio.stopTones()
        // Cancels the callee ring timer so it cannot mark the accepted call as missed.
        timeoutJob?.cancel()
        _state.update {
            it.copy(
                phase = CallPhase.CONNECTING,
                // A video call starts on the loudspeaker.
                speakerOn = current.video,
            )
        }
        // Call audio starts before the session exists, while setup continues in callJob.
        audio.startCall(current.video)

        callJob = scope.launch {
            try {
                val session = newSession().apply {
                    if (current.video) startCamera(cameraAllowed)
                }
                _state.update { it.copy(cameraOn = session.hasCamera, frontCamera = session.frontCamera) }
                // Applies the held remote offer to the new session and gets back the local answer
                // SDP that is sent to the caller.
                val answer = session.acceptOffer(offerSdp, current.video)
                chatRepository.sendCallSignal(
                    current.peerUserId,
                    CallSignal(
                        callId = callId,
                        kind = "answer",
                        sdp = answer,
                    ),
                    false,
                )
                // The callee's connect timer starts once the answer is sent; the caller starts
                // theirs when the answer arrives.
                startConnectTimeout(callId)
            } catch (e: Exception) {
                Log.w(TAG, "accepting the call failed", e)
                sendSignal("hangup")
                finish(Outcome.FAILED, errorFor(e))
            }
        }
    }

    fun decline(): Job = scope.launch {
        // Outside INCOMING there is nothing to decline, so the call is left alone.
        if (_state.value.phase != CallPhase.INCOMING) return@launch
        sendSignal("reject")
        finish(Outcome.REJECTED)
    }

    /** Declines the incoming call and shows [errorRes] on the ended call. */
    fun declineWithError(errorRes: Int): Job = scope.launch {
        if (_state.value.phase != CallPhase.INCOMING) return@launch
        sendSignal("reject")
        finish(Outcome.REJECTED, errorRes)
    }

    /**
     * Maps the phase to what ending means: INCOMING → reject/REJECTED, OUTGOING →
     * hangup/CANCELLED, CONNECTING or CONNECTED → hangup/COMPLETED; any other phase does nothing.
     */
    fun hangup(): Job = scope.launch {
        when (_state.value.phase) {
            CallPhase.INCOMING -> {
                sendSignal("reject")
                finish(Outcome.REJECTED)
            }
            CallPhase.OUTGOING -> {
                sendSignal("hangup")
                finish(Outcome.CANCELLED)
            }
            CallPhase.CONNECTING, CallPhase.CONNECTED -> {
                sendSignal("hangup")
                finish(Outcome.COMPLETED)
            }
            else -> Unit
        }
    }

    fun toggleMute(): Job = scope.launch {
        // The new value comes from state, not from the session, so with no session only the flag
        // flips.
        val muted = !_state.value.micMuted
        session?.setMicEnabled(!muted)
        _state.update { it.copy(micMuted = muted) }
    }

    fun toggleSpeaker(): Job = scope.launch {
        val speaker = !_state.value.speakerOn
        audio.setSpeaker(speaker)
        _state.update { it.copy(speakerOn = speaker) }
        // Re-evaluated after the state change, since proximity depends on speakerOn; turning the
        // speaker on in a voice call switches proximity screen-off off.
        updateProximity()
    }

    fun toggleCamera(): Job = scope.launch {
        val camera = session ?: return@launch
        // A session without a camera, such as a voice call, leaves cameraOn untouched.
        if (!camera.hasCamera) return@launch
        val enabled = !_state.value.cameraOn
        camera.setCameraEnabled(enabled)
        _state.update { it.copy(cameraOn = enabled) }
    }

    /** Null while there is no session. */
    fun localVideoSink(): ProxyVideoSink? = session?.localVideoSink
    /**
     * Reads session directly, off scope, and can return null once finish has run.
     */
    fun remoteVideoSink(): ProxyVideoSink? = session?.remoteVideoSink

    fun switchCamera(): Job = scope.launch {
        session?.switchCamera()?.let { front -> _state.update { it.copy(frontCamera = front) } }
    }

    /**
     * HTTP 403 → friends-only message, 429 → too many, any IOException → network; anything else,
     * such as HTTP 500, → generic failure.
     */
    private fun errorFor(e: Exception): Int = when {
        e is HttpException && e.code() == 403 -> R.string.call_friends_only
        e is HttpException && e.code() == 429 -> R.string.error_too_many
        e is IOException -> R.string.error_network
        else -> R.string.call_failed
    }

    /**
     * Handles one incoming call signal. A signal already seen is ignored; all but
     * an offer only act when they belong to the active call with the same peer.
     */
    private suspend fun onSignal(incoming: IncomingCallSignal) {
        val signal = incoming.signal
        if (seenSignals.put("${signal.callId}:${signal.kind}", Unit) != null) return
        val peerId = incoming.fromUserId
        val current = _state.value
        // The peer id is checked too, so a signal carrying the right call id from a different user
        // is ignored.
        val sameCall = current.isActive &&
            current.callId == signal.callId &&
            current.peerUserId == peerId

        when (signal.kind) {
            "offer" -> onOffer(incoming)

            "ringing" -> {
                // A ringing notice only matters while still calling out; after an answer it is
                // dropped.
                if (!sameCall || current.phase != CallPhase.OUTGOING) return
                _state.update { it.copy(peerRinging = true) }
                audio.startRingback()
            }

            "answer" -> {
                val answer = signal.sdp
                // An answer with no SDP is ignored and the call keeps ringing.
                if (!sameCall || current.phase != CallPhase.OUTGOING || answer == null) return
                // Stops the ring timer first so it cannot send hangup while the answer is being
                // applied.
                timeoutJob?.cancel()
                audio.stopTones()
                _state.update { it.copy(phase = CallPhase.CONNECTING) }
                try {
                    session?.setRemoteAnswer(answer)
                    // ICE may fail even after an answer. The timeout covers only the
                    // connecting phase and is cancelled when media reaches CONNECTED.
                    startConnectTimeout(current.callId)
                } catch (e: Exception) {
                    Log.w(TAG, "applying answer failed", e)
                    sendSignal("hangup")
                    finish(Outcome.FAILED, R.string.call_failed)
                }
            }

            "reject" ->
                if (sameCall) {
                    // While OUTGOING, a peer reject means the callee declined; in any other phase
                    // it simply ends the call as COMPLETED.
                    finish(
                        if (current.phase == CallPhase.OUTGOING) Outcome.DECLINED
                        else Outcome.COMPLETED
                    )
                }

            "hangup" ->
                if (sameCall) {
                    // Peer hangup while INCOMING means the caller gave up → MISSED; while OUTGOING
                    // the callee backed out → FAILED; later phases → COMPLETED.
                    finish(
                        when (current.phase) {
                            CallPhase.INCOMING -> Outcome.MISSED
                            CallPhase.OUTGOING -> Outcome.FAILED
                            else -> Outcome.COMPLETED
                        }
                    )
                }

            "busy" ->
                if (sameCall) finish(Outcome.BUSY)

            else -> Unit
        }
    }

    /**
     * Checks run in order: no SDP → dropped; stale → only a missed record; another call active →
     * busy reply plus missed record; otherwise the device starts ringing.
     */
    private suspend fun onOffer(incoming: IncomingCallSignal) {
        val signal = incoming.signal
        val offerSdp = signal.sdp ?: return
        val peerId = incoming.fromUserId
        val current = _state.value

        // An old queued offer is history, not a call to ring for.
        if (incoming.ageMillis > STALE_OFFER_MS) {
            recordMissed(peerId, signal.video)
            return
        }

        // A second call while already on one: answer busy and record it as missed.
        if (current.isActive) {
            // The busy reply is sent in its own coroutine and runCatching swallows errors, so it
            // never disturbs the call in progress.
            scope.launch {
                runCatching {
                    chatRepository.sendCallSignal(peerId, CallSignal(signal.callId, "busy"), false)
                }
            }
            recordMissed(peerId, signal.video)
            return
        }

        // Stored before the suspending profile fetch so accept can use it once the state turns
        // INCOMING.
        pendingOfferSdp = offerSdp

        val profile = runCatching { profileRepository.getProfile(peerId, false) }.getOrNull()
        // A failed fetch or a blank nickname falls back to the user id as text, e.g. 42 → "42".
        val peerName = profile?.nickname?.takeIf { it.isNotBlank() } ?: peerId.toString()
        // A call the user started during the fetch is kept: this offer gets busy, as above.
        if (_state.value.isActive) {
            scope.launch { runCatching { chatRepository.sendCallSignal(peerId, CallSignal(signal.callId, "busy"), false) } }
            recordMissed(peerId, signal.video)
            return
        }

        val callId = signal.callId
        _state.value = CallState(
            phase = CallPhase.INCOMING,
            callId = callId,
            peerUserId = peerId,
            peerName = peerName,
            peerAvatarUrl = profile?.avatarUrl,
            video = signal.video,
        )

        chatRepository.startListening()
        CallService.start(context)
        audio.startRinging()
        // The call screen is opened directly only when the app is at least STARTED.
        if (isAppInForeground()) {
            context.startActivity(
                Intent(context, CallActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Tells the caller that this device is ringing, which starts their ringback.
        scope.launch {
            runCatching {
                chatRepository.sendCallSignal(peerId, CallSignal(signal.callId, "ringing"), false)
            }
        }

        // The callee waits 45 + 5 = 50 s, so the caller's own 45 s hangup normally arrives first
        // and is recorded through the hangup signal instead.
        timeoutJob = scope.launch {
            delay(RING_TIMEOUT_MS + RING_TIMEOUT_GRACE_MS)
            if (isCurrent(callId) && _state.value.phase == CallPhase.INCOMING) {
                finish(Outcome.MISSED)
            }
        }
    }

    /**
     * Ends the current call: stops sound and the service, records the outcome in
     * the chat and keeps the ended state for a moment before resetting it.
     */
    private fun finish(outcome: Outcome, errorRes: Int? = null) {
        // Returns at once when no call is active, so a second finish for the same call does
        // nothing.
        val current = _state.value
        if (!current.isActive) return

        // Timers and setup are cancelled before the session is disposed so none of them runs
        // against a dead session.
        callJob?.cancel()
        timeoutJob?.cancel()
        disconnectJob?.cancel()
        callJob = null
        session?.dispose()
        session = null
        pendingOfferSdp = null

        audio.stopCall()
        CallService.stop(context)

        // Peer details and connectedAtMillis stay in the ended state so the ended screen can still
        // show them.
        _state.value = current.copy(
            phase = CallPhase.ENDED,
            remoteVideo = false,
            errorRes = errorRes,
        )

        // Uses the snapshot taken before ENDED was set, which still has the original phase and
        // connectedAtMillis.
        record(current, outcome)

        // Listening is stopped only when the app is in the background.
        if (!isAppInForeground()) chatRepository.stopListening()

        scope.launch {
            delay(ENDED_DISPLAY_MS)
            // Resets only if the same call is still ENDED, so a new call started within the 1.5 s
            // window is not wiped.
            if (_state.value.phase == CallPhase.ENDED && _state.value.callId == current.callId) {
                _state.value = CallState()
            }
        }
    }

    /**
     * True for STARTED and RESUMED, since lifecycle states are ordered.
     */
    private fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState >= Lifecycle.State.STARTED

    private fun isCurrent(callId: String) = _state.value.isActive && _state.value.callId == callId

    /**
     * Replaces whatever timer was held; after 30 s any phase other than CONNECTED counts as a
     * failed connection.
     */
    private fun startConnectTimeout(callId: String) {
        timeoutJob?.cancel()
        timeoutJob = scope.launch {
            delay(CONNECT_TIMEOUT_MS)
            if (isCurrent(callId) && _state.value.phase != CallPhase.CONNECTED) {
                sendSignal("hangup")
                finish(Outcome.FAILED, R.string.call_failed)
            }
        }
    }

    /**
     * Creates a WebRTC session for the current call with the ICE servers fetched
     * from the backend. A fetch error propagates to the caller.
     */
    private suspend fun newSession(): WebRtcSession {
        // Suspends on the network; an error here propagates to the catch in startOutgoing or
        // accept.
        val servers = ApiClient.service.iceServers().iceServers.map { server ->
            PeerConnection.IceServer.builder(server.urls)
                // Username and password are set only when the server provides them.
                .apply {
                    server.username?.let { setUsername(it) }
                    server.credential?.let { setPassword(it) }
                }
                .createIceServer()
        }
        // The id is captured here so callbacks from this session are dropped by isCurrent once
        // another call takes over.
        val callId = _state.value.callId
        return WebRtcSession(
            context = context,
            factory = factory,
            eglBase = eglBase,
            iceServers = servers,
            onIceState = { scope.launch { onIceState(callId, it) } },
            onError = {
                scope.launch {
                    if (isCurrent(callId)) finish(Outcome.FAILED, R.string.call_failed)
                }
            },
            onRemoteVideo = {
                scope.launch { if (isCurrent(callId)) _state.update { it.copy(remoteVideo = true) } }
            },
        ).also { session = it }
    }

    private fun onIceState(callId: String, state: PeerConnection.IceConnectionState) {
        if (!isCurrent(callId)) return
        Log.i(TAG, "ICE $state")
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED -> {
                disconnectJob?.cancel()
                // A repeated CONNECTED after recovering from DISCONNECTED only cancels the grace
                // timer; the phase and connect time stay as they were.
                if (_state.value.phase == CallPhase.CONNECTED) return
                timeoutJob?.cancel()
                audio.stopTones()
                _state.update {
                    // Set only on the first connect; record uses it for the duration and FAILED
                    // uses it to tell a broken call from one that never connected.
                    it.copy(phase = CallPhase.CONNECTED, connectedAtMillis = System.currentTimeMillis())
                }
                updateProximity()
                session?.logSelectedPath()
            }

            PeerConnection.IceConnectionState.DISCONNECTED -> {
                // DISCONNECTED often recovers on its own; only after a grace period is
                // the link considered dead.
                disconnectJob?.cancel()
                // If ICE has not come back to CONNECTED within 10 s, the call is hung up as an
                // ordinary ended call.
                disconnectJob = scope.launch {
                    delay(DISCONNECT_GRACE_MS)
                    if (isCurrent(callId)) {
                        sendSignal("hangup")
                        finish(Outcome.COMPLETED)
                    }
                }
            }

            PeerConnection.IceConnectionState.FAILED -> {
                // Connected earlier and then broke up → an ended call; never
                // established → a failed one.
                val connected = _state.value.connectedAtMillis > 0
                sendSignal("hangup")
                finish(
                    if (connected) Outcome.COMPLETED else Outcome.FAILED,
                    if (connected) null else R.string.call_failed,
                )
            }

            else -> Unit
        }
    }

    /** Proximity screen-off only for an active voice call on the earpiece. */
    private fun updateProximity() {
        val current = _state.value
        // Example: voice call on the earpiece → screen-off on; video call or speaker on → off.
        audio.setProximityScreenOff(current.isActive && !current.video && !current.speakerOn)
    }

    /** Sends a signal of the current call; a delivery error is logged, not fatal. */
    private fun sendSignal(kind: String) {
        // State is read now, before the launch, so the signal carries the id, peer and video flag
        // of the call being ended even though finish follows right away.
        val current = _state.value
        if (current.callId.isEmpty()) return
        scope.launch {
            runCatching {
                chatRepository.sendCallSignal(
                    current.peerUserId,
                    CallSignal(current.callId, kind, current.video),
                    false,
                )
            }
                .onFailure { Log.w(TAG, "sending $kind failed", it) }
        }
    }

    /** Writes the call's outcome into the chat so history shows it. */
    private fun record(call: CallState, outcome: Outcome) {
        val message = when (outcome) {
            // NONE writes nothing to the chat.
            Outcome.NONE -> return

            Outcome.MISSED ->
                context.getString(R.string.call_log_missed, label(call.video))

            Outcome.COMPLETED -> {
                // Example: connected at T and ended at T + 75 s gives a duration of "01:15".
                if (call.connectedAtMillis > 0) {
                    context.getString(
                        R.string.call_log_duration,
                        label(call.video),
                        formatDuration(System.currentTimeMillis() - call.connectedAtMillis),
                    )
                } else if (!call.isOutgoing) {
                    // Ended before it ever connected → missed for the receiver.
                    context.getString(R.string.call_log_missed, label(call.video))
                } else {
                    // The caller themselves hung up.
                    context.getString(R.string.call_log_cancelled, label(call.video))
                }
            }

            Outcome.CANCELLED -> context.getString(R.string.call_log_cancelled, label(call.video))
            Outcome.NO_ANSWER -> context.getString(R.string.call_log_no_answer, label(call.video))
            Outcome.DECLINED -> context.getString(R.string.call_log_declined, label(call.video))
            Outcome.BUSY -> context.getString(R.string.call_log_busy, label(call.video))
            Outcome.REJECTED -> context.getString(R.string.call_log_rejected, label(call.video))
            Outcome.FAILED -> context.getString(R.string.call_log_failed, label(call.video))
        }
        scope.launch {
            runCatching {
                // The inserted message is emitted to the chat's incoming stream so open screens
                // show it; errors are swallowed by runCatching.
                chatRepository._incomingMessages.emit(
                    chatRepository.historyStore.insertText(message, call.isOutgoing, call.peerUserId),
                )
            }
        }
    }

    /** Records a missed call from [peerUserId] in the chat. */
    private fun recordMissed(peerUserId: Long, isVideo: Boolean) {
        // Written as a message from the peer, since isOutgoing is false.
        val message = context.getString(R.string.call_log_missed, label(isVideo))
        scope.launch {
            runCatching {
                chatRepository._incomingMessages.emit(
                    chatRepository.historyStore.insertText(message, false, peerUserId),
                )
            }
        }
    }

    /**
     * Prefixes the localised call type with a camera or phone emoji.
     */
    private fun label(isVideo: Boolean) = context.getString(
        if (isVideo) R.string.call_video else R.string.call_voice,
    ).let { if (isVideo) "📹 $it" else "📞 $it" }

    companion object {
        private const val TAG = "CallManager"

        /** How long an outgoing call rings before counting as unanswered. */
        private const val RING_TIMEOUT_MS = 45_000L

        /** The callee rings slightly longer than the caller. */
        private const val RING_TIMEOUT_GRACE_MS = 5_000L

        /** ICE must connect within this window or the call ends as failed. */
        private const val CONNECT_TIMEOUT_MS = 30_000L

        /** ICE DISCONNECTED grace period before the call is declared dead. */
        private const val DISCONNECT_GRACE_MS = 10_000L

        /** How long the ended state stays before the call state resets. */
        private const val ENDED_DISPLAY_MS = 1_500L

        /** Queued offers older than this are history, not an incoming call. */
        private const val STALE_OFFER_MS = 40_000L
    }
}
