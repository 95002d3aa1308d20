/*
 * The call screen as Compose draws it under Robolectric: the ringing screen shows the caller (avatar
 * letter and name) and its answer button acts; the video views point the call's sinks at their
 * renderers and, when they leave the screen, unwire and release them, leaving a successor wired.
 */
package com.dalvebex.app.ui.call

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvebex.app.data.call.CallPhase
import com.dalvebex.app.data.call.CallState
import com.dalvebex.app.data.call.ProxyVideoSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

@RunWith(AndroidJUnit4::class)
class CallScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val egl = EglBase.create()
    private val local = ProxyVideoSink()
    private val remote = ProxyVideoSink()

    private fun actions(onAnswer: () -> Unit = {}) = CallActions(onAnswer, {}, {}, {}, {}, {}, {})

    /** Whether the stand-in renderer is still initialised (release() clears it). */
    private fun SurfaceViewRenderer.initialized(): Boolean =
        SurfaceViewRenderer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.getBoolean(this)

    /** Applies [change], then lets one frame recompose (the call timer keeps the clock from idling). */
    private fun step(change: () -> Unit) {
        compose.runOnIdle(change)
        compose.waitForIdle()
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    @Test
    fun ringingScreenShowsTheCallerAndAnswers() {
        var answered = 0
        compose.setContent {
            CallScreen(
                CallState(phase = CallPhase.INCOMING, callId = "c1", peerUserId = 7, peerName = "bob", video = true),
                null, egl.eglBaseContext, { local }, { remote }, actions(onAnswer = { answered++ }),
            )
        }
        compose.onNodeWithText("B").assertExists()
        compose.onNodeWithText("bob").assertExists()
        compose.onNodeWithText("Incoming video call").assertExists()
        compose.onNodeWithContentDescription("Answer").performClick()
        assertEquals(1, answered)
        assertNull(remote.target)
    }

    @Test
    fun videoViewsReleaseTheirRenderersWhenTheyLeave() {
        var state by mutableStateOf(
            CallState(
                phase = CallPhase.CONNECTED, callId = "c1", peerUserId = 7, peerName = "bob", video = true,
                cameraOn = true, remoteVideo = true, connectedAtMillis = System.currentTimeMillis(),
            ),
        )
        compose.mainClock.autoAdvance = false
        compose.setContent { CallScreen(state, null, egl.eglBaseContext, { local }, { remote }, actions()) }
        step {}
        val remoteRenderer = remote.target as SurfaceViewRenderer
        val frontRenderer = local.target as SurfaceViewRenderer
        assertTrue(remoteRenderer.initialized() && frontRenderer.initialized())

        // Switching cameras builds a new preview renderer: it stays wired, the old one is released.
        step { state = state.copy(frontCamera = false) }
        val backRenderer = local.target as SurfaceViewRenderer
        assertNotSame(frontRenderer, backRenderer)
        assertTrue(backRenderer.initialized())
        assertFalse(frontRenderer.initialized())

        // The call ends: both views leave, their sinks are unwired and their renderers released.
        step { state = state.copy(phase = CallPhase.ENDED) }
        assertNull(remote.target)
        assertNull(local.target)
        assertFalse(remoteRenderer.initialized())
        assertFalse(backRenderer.initialized())
    }
}
