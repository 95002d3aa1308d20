/*
 * Draws the full-screen call UI from a CallState snapshot plus an optional error resource, and
 * sends every user action to the CallActions callbacks. CallScreen stacks up to two video
 * surfaces, a header with the peer name and a status line, and a bottom control bar chosen by call
 * phase. RoundButton and ToggleButton draw the controls, and StatusText picks or computes the
 * status line. VideoView creates one SurfaceViewRenderer per composition key and points the
 * ProxyVideoSink returned by its provider at it, so those sinks are the state this screen shares
 * with the call layer. Providers are called lazily, so a null sink just leaves the renderer
 * unwired.
 */
package com.dalvebex.app.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff

import com.dalvebex.app.data.call.CallPhase
import com.dalvebex.app.data.call.CallState
import com.dalvebex.app.data.call.ProxyVideoSink
import com.dalvebex.app.data.call.formatDuration
import com.dalvebex.app.ui.theme.Avatar

import kotlinx.coroutines.delay

import net.nearbyapp.R

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Also used as the icon color of a highlighted ToggleButton, so the glyph matches the screen
 * background on the white circle.
 */
private val CallBackground = Color(0xFF12161C)
private val HangupRed = Color(0xFFE5484D)
private val AnswerGreen = Color(0xFF30A46C)

/**
 * Full-screen call overlay. Purely presentational: every action goes through [CallActions];
 * the one piece of renderer lifecycle it owns is wiring / unwiring the [ProxyVideoSink]
 * targets in [VideoView].
 */
@Composable
fun CallScreen(
    state: CallState,
    errorRes: Int?,
    eglContext: EglBase.Context,
    localSinkProvider: () -> ProxyVideoSink?,
    remoteSinkProvider: () -> ProxyVideoSink?,
    actions: CallActions,
) {
    // Remote video fills the screen only once the call is connected, so a call that is still
    // ringing never covers the avatar and the answer/decline buttons.
    val showRemoteVideo = state.video && state.remoteVideo && state.phase == CallPhase.CONNECTED
    // Children are drawn in order, so the remote video sits at the bottom, the local preview above
    // it, and the header and controls on top of both.
    Box(Modifier.fillMaxSize().background(CallBackground)) {
        if (showRemoteVideo) {
            // Keying on callId means a new call gets a fresh renderer rather than reusing the one
            // wired up during the previous call.
            key(state.callId) {
                VideoView(
                    eglContext = eglContext,
                    sinkProvider = remoteSinkProvider,
                    mirror = false,
                    overlay = false,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // Unlike the remote view, this condition does not check state.phase, only state.isActive,
        // the video flag and whether the camera is on.
        if (state.video && state.cameraOn && state.isActive) {
            // frontCamera is part of the key, so switching cameras disposes the preview renderer
            // and builds a new one rather than only changing the mirror flag on the old one.
            key(state.callId, state.frontCamera) {
                VideoView(
                    eglContext = eglContext,
                    sinkProvider = localSinkProvider,
                    mirror = state.frontCamera,
                    overlay = true,
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .statusBarsPadding()
                            .padding(16.dp)
                            .size(108.dp, 156.dp)
                            .clip(RoundedCornerShape(12.dp)),
                )
            }
        }
        // With remote video showing, the header moves up (24dp instead of 96dp) and its name text
        // shrinks from 26sp to 20sp, so it covers less of the picture.
        Column(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = if (showRemoteVideo) 24.dp else 96.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!showRemoteVideo) {
                Avatar(label = state.peerName, seed = state.peerUserId, size = 112, imageUrl = state.peerAvatarUrl)
                Spacer(Modifier.height(20.dp))
            }
            Text(state.peerName, color = Color.White, fontSize = if (showRemoteVideo) 20.sp else 26.sp, maxLines = 1)
            Spacer(Modifier.height(8.dp))
            StatusText(state, errorRes)
        }
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // INCOMING shows only the decline and answer buttons. Every other phase shows the
            // in-call controls when state.isActive is true, and the bottom area stays empty when
            // it is false.
            when (state.phase) {
                CallPhase.INCOMING -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        RoundButton(Icons.Rounded.CallEnd, stringResource(R.string.call_decline), HangupRed, Color.White, actions.onDecline, size = 72)
                        // The answer icon is a camera for video calls and a handset for voice
                        // calls.
                        RoundButton(
                            icon = if (state.video) Icons.Rounded.Videocam else Icons.Rounded.Call,
                            label = stringResource(R.string.call_answer),
                            bg = AnswerGreen,
                            fg = Color.White,
                            onClick = actions.onAnswer,
                            size = 72,
                        )
                    }
                }
                else -> if (state.isActive) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // on follows micMuted, so the button is highlighted while the microphone
                        // is muted.
                        ToggleButton(
                            icon = if (state.micMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                            label = stringResource(R.string.call_mute),
                            on = state.micMuted,
                            onClick = actions.onToggleMute,
                        )
                        ToggleButton(
                            icon = Icons.AutoMirrored.Rounded.VolumeUp,
                            label = stringResource(R.string.call_speaker),
                            on = state.speakerOn,
                            onClick = actions.onToggleSpeaker,
                        )
                        // Camera controls exist only for video calls. The camera toggle is
                        // highlighted when the camera is off, and the switch button passes on =
                        // false, so it is never highlighted.
                        if (state.video) {
                            ToggleButton(
                                icon = if (state.cameraOn) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
                                label = stringResource(R.string.call_camera),
                                on = !state.cameraOn,
                                onClick = actions.onToggleCamera,
                            )
                            ToggleButton(
                                icon = Icons.Rounded.Cameraswitch,
                                label = stringResource(R.string.call_switch_camera),
                                on = false,
                                onClick = actions.onSwitchCamera,
                            )
                        }
                    }
                    Spacer(Modifier.height(28.dp))
                    // Hangup sits on its own line below the toggles and uses the same 72dp size as
                    // the incoming-call buttons.
                    RoundButton(Icons.Rounded.CallEnd, stringResource(R.string.call_hangup), HangupRed, Color.White, actions.onHangup, size = 72)
                }
            }
        }
    }
}

@Composable
private fun RoundButton(
    icon: ImageVector,
    label: String,
    bg: Color,
    fg: Color,
    onClick: () -> Unit,
    size: Int,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(size.dp).clip(CircleShape).background(bg).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 42% of the circle, so a 72dp button gets about a 30.2dp icon and a 60dp
            // toggle about 25.2dp. The label also serves as the icon's content description.
            Icon(icon, label, modifier = Modifier.size((size * 0.42f).dp), tint = fg)
        }
        Text(label, modifier = Modifier.padding(top = 6.dp), color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
    }
}

@Composable
private fun StatusText(
    state: CallState,
    errorRes: Int?,
) {
    // An error passed in by the caller takes precedence over the one held in state. If either one
    // exists, it replaces the status text entirely.
    val errRes = errorRes ?: state.errorRes
    if (errRes != null) {
        Text(
            stringResource(errRes),
            color = Color(0xFFFF8A8A),
            fontSize = 15.sp,
            modifier = Modifier.padding(horizontal = 24.dp),
            textAlign = TextAlign.Center,
        )
        // Returning here skips the timer below, so no ticking coroutine runs while an error is
        // shown.
        return
    }
    // Holds the last sampled wall-clock time, so the connected duration is recomputed about once a
    // second.
    val tickNow = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Because the effect is keyed on phase, the loop is cancelled and restarted on every phase
    // change, and the restart samples the clock at once. The loop also stops when StatusText
    // leaves composition.
    LaunchedEffect(state.phase) {
        while (true) {
            tickNow.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val text =
        when (state.phase) {
            CallPhase.OUTGOING -> stringResource(if (state.peerRinging) R.string.call_ringing_out else R.string.call_dialing)
            CallPhase.INCOMING -> stringResource(if (state.video) R.string.call_incoming_video else R.string.call_incoming_voice)
            CallPhase.CONNECTING -> stringResource(R.string.call_connecting)
            // Elapsed time is the last tick minus connectedAtMillis. For example,
            // connectedAtMillis 10_000 and a tick at 75_000 pass 65_000 ms to formatDuration.
            // Since ticks come about a second apart, the shown value can trail real time by up to
            // a second.
            CallPhase.CONNECTED -> formatDuration(tickNow.longValue - state.connectedAtMillis)
            CallPhase.ENDED -> stringResource(R.string.call_ended)
            CallPhase.IDLE -> ""
        }
    Text(text, color = Color.White.copy(alpha = 0.75f), fontSize = 15.sp)
}

@Composable
private fun ToggleButton(
    icon: ImageVector,
    label: String,
    on: Boolean,
    onClick: () -> Unit,
) {
    // A highlighted toggle is a solid white circle with a dark icon. An idle one is a 16%-opacity
    // white circle with a white icon. Both sizes are 60dp.
    val bg = if (on) Color.White else Color.White.copy(alpha = 0.16f)
    val fg = if (on) CallBackground else Color.White
    RoundButton(icon, label, bg, fg, onClick, size = 60)
}

/**
 * A thin [AndroidView] wrapper around one WebRTC [SurfaceViewRenderer]. `update` applies the
 * mirroring and hands the renderer to `sinkProvider()` (remote/local [ProxyVideoSink]);
 * `onReset` unwires it again; `onRelease` unwires it and releases the renderer when it leaves
 * composition.
 */
@Composable
private fun VideoView(
    eglContext: EglBase.Context,
    sinkProvider: () -> ProxyVideoSink?,
    mirror: Boolean,
    overlay: Boolean,
    modifier: Modifier,
) {
    // factory runs once per AndroidView instance, so the key() calls above decide when a new
    // renderer is built. update runs after creation and on later updates, reapplying the mirror
    // flag and pointing the provided sink at this renderer. onReset clears the sink's target, so
    // frames are no longer sent to a view that Compose resets.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // Binds the renderer to the shared eglContext. The null argument registers no
                // renderer event callbacks.
                init(eglContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                // Asks for the preview's surface to be layered above the full-screen remote
                // SurfaceView.
                if (overlay) setZOrderMediaOverlay(true)
            }
        },
        update = { it.setMirror(mirror); sinkProvider()?.setTarget(it) },
        onReset = { sinkProvider()?.setTarget(null) },
        // A successor renderer may already be wired (key change), so only this one's wiring is cleared.
        onRelease = { view -> sinkProvider()?.takeIf { it.target === view }?.setTarget(null); view.release() },
    )
}
