/*
 * Profile videos as the program joins them, against the replacement server: a prepared video
 * publishes (create, both uploads, publish) and shows in another account's view of the profile;
 * the owner's list loads, its viewer plays the video and deletes it after a confirmation; a
 * recorded clip that is no video ends in the processing error. (VideoProcessor's export cannot run
 * on this host: Robolectric has no H.264 decoder and no OpenGL ES, so the too-large path is not
 * reachable here.)
 */
package com.dalvebex.app.ui.video

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.data.auth.AuthRepository
import com.dalvebex.app.data.network.dto.VideoResponse
import com.dalvebex.app.data.video.PreparedVideo
import com.dalvebex.app.load
import com.dalvebex.app.testing.TestPeer
import java.io.File
import java.net.URL
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import net.nearbyapp.BuildConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class VideosTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = compose.activity.application as NearbyApplication
    private var me = 0L
    private val thumb = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())

    @Before
    fun signIn() = runBlocking {
        AuthRepository(app, app.tokenStore).ensureAuthenticated()
        me = app.tokenStore.userId!!
    }

    /** Publishes [bytes] as a prepared video, the way VideoProcessor hands one over, with [progress] recorded. */
    private fun publish(bytes: ByteArray, caption: String, progress: MutableList<Float> = mutableListOf()): Pair<File, VideoResponse> {
        val file = File(app.cacheDir, "videos").apply { mkdirs() }.resolve("prepared.mp4").apply { writeBytes(bytes) }
        val video = PreparedVideo(file, thumb, 1_500, 720, 1_280, false)
        return file to runBlocking { app.videoRepository.publish(me, video, caption, progress::add) }
    }

    private fun owner(): VideosViewModel = VideosViewModel.Factory(me, app).create(VideosViewModel::class.java)

    @Test
    fun aPublishedVideoShowsInAnotherAccountsViewOfTheProfile() {
        val bytes = Random.nextBytes(200_000)
        val progress = mutableListOf<Float>()
        val (file, published) = publish(bytes, "  Sunset ", progress)
        assertEquals("Sunset", published.caption)
        assertFalse(file.exists())
        assertEquals(1f, progress.last())
        assertEquals(progress.sorted(), progress)
        assertArrayEquals(bytes, URL(published.videoUrl).readBytes())
        assertArrayEquals(thumb, URL(published.thumbUrl).readBytes())
        assertEquals(listOf(published.id), TestPeer(BuildConfig.INDEXER_BASE_URL).register().videos(me).map { it.id })

        compose.setContent { PeerVideos(me, app) }
        compose.waitUntil(10_000) { shown("Sunset") }
        compose.onNodeWithContentDescription("New video").assertDoesNotExist()
    }

    @Test
    fun theOwnersListLoadsPlaysAndDeletesAfterConfirming() {
        val (_, published) = publish(Random.nextBytes(1_000), "Dune")
        val vm = owner()
        compose.setContent { MyVideos(vm, vm.uiState.collectAsState().value) }
        vm.load(me)
        compose.waitUntil(10_000) { shown("Dune") }
        compose.onNodeWithContentDescription("New video").assertExists()

        compose.onNodeWithContentDescription("Dune").performClick()
        compose.waitForIdle()
        val player = playerViews().single().player!!
        assertEquals(published.videoUrl, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)

        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete video").performClick()
        idleUntil { vm.uiState.value.videos.isEmpty() }
        assertEquals(emptyList<VideoResponse>(), runBlocking { app.videoRepository.list(me) })
        compose.onNodeWithContentDescription("Dune").assertDoesNotExist()
        assertTrue(playerViews().isEmpty())
    }

    @Test
    fun aRecordedClipThatIsNoVideoShowsTheProcessingError() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val vm = owner()
        compose.setContent { MyVideos(vm, vm.uiState.collectAsState().value) }
        compose.onNodeWithContentDescription("New video").performClick()
        compose.onNodeWithText("Camera").performClick()
        compose.waitForIdle()
        val capture = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)
        shadowOf(compose.activity).receiveResult(capture, Activity.RESULT_OK, null)
        idleUntil { vm.uiState.value.errorMessage != null }
        compose.onNodeWithText("Couldn't process this video").assertExists()
        assertEquals(ComposeState.Idle, vm.uiState.value.compose)
    }

    /**
     * Runs the main looper, advancing its clock, until [condition] holds (10 s at most): the view
     * model's work started from a click in a dialog window did not finish under compose.waitUntil.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        assertTrue(condition())
    }

    private fun shown(description: String) =
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()

    /** The PlayerViews in every window (the viewer is a dialog window). */
    private fun playerViews(): List<PlayerView> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        fun walk(v: View): List<PlayerView> = if (v is PlayerView) listOf(v) else
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList()
        return roots.flatMap(::walk)
    }
}
