/*
 * The videos of a profile: a grid of thumbnails (with an add tile for the owner), the choice to
 * record with the camera or pick from the photo picker, the full-screen compose page that
 * previews, captions and publishes a prepared video, and the full-screen viewer that pages
 * through the videos, plays the settled one and lets the owner delete it after a confirmation.
 * MyVideos and PeerVideos bind the section to a VideosViewModel.
 */
package com.dalvebex.app.ui.video

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import com.dalvebex.app.MainActivityLaunchAction
import com.dalvebex.app.NearbyApplication
import com.dalvebex.app.ui.chat.PickerOption
import com.dalvebex.app.data.network.dto.VideoResponse
import com.dalvebex.app.load
import java.time.Instant
import net.nearbyapp.R

/** What the video section asks of its owner: prepare a source, publish, cancel composing, delete by id. */
class VideoActions(
    val prepare: (Uri) -> Unit,
    val publish: (String) -> Unit,
    val cancel: () -> Unit,
    val delete: (String) -> Unit,
)

/** The signed-in user's videos, with adding, composing and deleting bound to [vm]. */
@Composable
fun MyVideos(vm: VideosViewModel, state: VideosUiState) {
    val actions = remember(vm) { VideoActions(vm::prepare, vm::publish, vm::cancelCompose, vm::delete) }
    VideoSection(state, true, actions)
}

/** User [userId]'s videos, read-only, from a view model kept per id and loaded on first show. */
@Composable
fun PeerVideos(userId: Long, app: NearbyApplication) {
    val vm: VideosViewModel = viewModel(key = "videos-$userId", factory = VideosViewModel.Factory(userId, app))
    val state by vm.uiState.collectAsState()
    LaunchedEffect(vm) { vm.load(userId) }
    VideoSection(state, false, remember { VideoActions({}, {}, {}, {}) })
}

/**
 * The grid of [state]'s videos; with [ownerMode] also the add tile, the compose page while a video
 * is being prepared or published, and deleting from the viewer.
 */
@Composable
fun VideoSection(state: VideosUiState, ownerMode: Boolean, actions: VideoActions) {
    var viewerPage by remember { mutableStateOf<Int?>(null) }
    val showSources = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
        val tiles: List<VideoResponse?> = (if (ownerMode) listOf(null) else emptyList<VideoResponse?>()) + state.videos
        tiles.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                row.forEach { video ->
                    Box(Modifier.weight(1f).aspectRatio(9f / 16f).padding(vertical = 1.dp)) {
                        if (video == null) {
                            AddTile { showSources.value = true }
                        } else {
                            AsyncImage(
                                model = video.thumbUrl,
                                contentDescription = video.caption,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize().background(Color.Black)
                                    .clickable { viewerPage = state.videos.indexOf(video) },
                            )
                        }
                    }
                }
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    if (ownerMode) {
        SourceChooser(showSources, actions.prepare)
        if (state.compose != ComposeState.Idle) {
            Dialog(actions.cancel, DialogProperties(usePlatformDefaultWidth = false)) {
                ComposePage(state.compose, actions.publish, actions.cancel)
            }
        }
    }
    viewerPage?.takeIf { it in state.videos.indices }?.let { start ->
        Viewer(state.videos, start, ownerMode, { id -> viewerPage = null; actions.delete(id) }) { viewerPage = null }
    }
}

/** The owner's first tile: a plus that opens the record-or-pick choice. */
@Composable
fun AddTile(onClick: () -> Unit) {
    Box(
        Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.Add, contentDescription = stringResource(R.string.video_new))
    }
}

/** One row of the source choice: [icon] and [name], acting on [onClick]. */
@Composable
fun SourceOption(icon: ImageVector, name: String, onClick: () -> Unit) = PickerOption(icon, name, onClick)

/** [label] over a bar showing [progress] (0..1). */
@Composable
fun Progress(label: String, progress: Float) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(label)
        LinearProgressIndicator(progress = CoerceInFractionLambda(progress), modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
    }
}

/**
 * Plays [url] in a media3 PlayerView inflated from R.layout.video_player_view, looping; a tap
 * pauses or resumes, and the player is released when the surface leaves.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun PlayerSurface(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player, effect = PlayerSurfaceLambda(player, 0) as DisposableEffectScope.() -> DisposableEffectResult)
    AndroidView(
        factory = PlayerSurfaceLambda(player, 1) as (Context) -> PlayerView,
        modifier = modifier,
        update = PlayerSurfaceLambda(player, 2) as (PlayerView) -> Unit,
    )
}

/**
 * The sheet offering to record (camera permission first, then a capture into a FileProvider file)
 * or to pick a video from the photo picker; either result goes to [prepare].
 */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SourceChooser(shown: MutableState<Boolean>, prepare: (Uri) -> Unit) {
    val context = LocalContext.current
    val captureUri = remember { mutableStateOf<Any?>(null) }
    val capture = rememberLauncherForActivityResult(
        ActivityResultContracts.CaptureVideo(),
        VideoSectionResultHandler(prepare, { captureUri.value = null }, captureUri, 0) as (Boolean) -> Unit,
    )
    val record = VideoSectionCaptureAction(context, capture, captureUri, 0) as () -> Unit
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        VideoSectionBooleanHandler(record, {}, 0) as (Boolean) -> Unit,
    )
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), UriCallbackLambda(prepare, {}, 0))
    val pickVideo = MainActivityLaunchAction(pick as ManagedActivityResultLauncher<Any?, *>, 4)
    if (!shown.value) return
    ModalBottomSheet(onDismissRequest = { shown.value = false }) {
        SourceOption(Icons.Rounded.Videocam, stringResource(R.string.camera)) {
            shown.value = false
            VideoSectionPermissionAction(context, record, permission, 0).invoke()
        }
        SourceOption(Icons.Rounded.VideoLibrary, stringResource(R.string.choose_from_album)) {
            shown.value = false
            pickVideo()
        }
        Spacer(Modifier.navigationBarsPadding())
    }
}

/**
 * The new-video page: progress while processing; once ready, the preview, a note when the clip
 * was trimmed, the caption with its length, and publish (progress while uploading). Back cancels.
 */
@Composable
private fun ComposePage(state: ComposeState, onSend: (String) -> Unit, onBack: () -> Unit) {
    var caption by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding().navigationBarsPadding().padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back)) }
            Text(stringResource(R.string.video_new), style = MaterialTheme.typography.titleLarge)
        }
        when (state) {
            is ComposeState.Processing -> Progress(stringResource(R.string.video_processing), state.progress)
            is ComposeState.Ready, is ComposeState.Uploading -> {
                val video = (state as? ComposeState.Ready)?.video ?: (state as ComposeState.Uploading).video
                Box(
                    Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color.Black),
                ) {
                    PlayerSurface(Uri.fromFile(video.file).toString(), Modifier.fillMaxSize())
                }
                if (video.trimmed) {
                    Text(
                        stringResource(R.string.video_trimmed),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                OutlinedTextField(
                    value = caption,
                    onValueChange = { caption = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = state is ComposeState.Ready,
                    supportingText = { Text(caption.length.toString()) },
                )
                if (state is ComposeState.Uploading) {
                    Progress(stringResource(R.string.video_uploading), state.progress)
                } else {
                    Button({ onSend(caption) }, Modifier.fillMaxWidth().padding(top = 8.dp)) { ButtonLabel(13)(this) }
                }
            }
            ComposeState.Idle -> Unit
        }
    }
}

/**
 * Full-screen pager over [videos] from [start]: the settled page plays, the others show their
 * thumbnail, each with its caption and age; the owner can delete the current one after confirming.
 */
@Composable
private fun Viewer(videos: List<VideoResponse>, start: Int, ownerMode: Boolean, onDelete: (String) -> Unit, onClose: () -> Unit) {
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        val pager = rememberPagerState(start) { videos.size }
        var confirm by remember { mutableStateOf<String?>(null) }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(pager, Modifier.fillMaxSize()) { page -> ViewerPage(videos[page], page == pager.settledPage) }
            Row(Modifier.align(Alignment.TopEnd).statusBarsPadding()) {
                if (ownerMode) {
                    IconButton({ confirm = videos[pager.currentPage].id }) {
                        Icon(Icons.Rounded.Delete, stringResource(R.string.chat_delete), tint = Color.White)
                    }
                }
                IconButton(onClose) { Icon(Icons.Rounded.Close, stringResource(R.string.back), tint = Color.White) }
            }
        }
        confirm?.let { id ->
            AlertDialog(
                onDismissRequest = { confirm = null },
                confirmButton = { TextButton({ confirm = null; onDelete(id) }) { ButtonLabel(0)(this) } },
                dismissButton = { TextButton({ confirm = null }) { ButtonLabel(12)(this) } },
            )
        }
    }
}

/** One viewer page: the player when [settled], else the thumbnail, under a caption bar. */
@Composable
private fun ViewerPage(video: VideoResponse, settled: Boolean) {
    Box(Modifier.fillMaxSize()) {
        if (settled) {
            PlayerSurface(video.videoUrl, Modifier.fillMaxSize())
        } else {
            AsyncImage(video.thumbUrl, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
        }
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.35f))
                .navigationBarsPadding().padding(16.dp),
        ) {
            if (video.caption.isNotBlank()) Text(video.caption, color = Color.White)
            // An unparseable time gives an empty label.
            val age = runCatching {
                DateUtils.getRelativeTimeSpanString(Instant.parse(video.createdAt).toEpochMilli()).toString()
            }.getOrElse { "" }
            Text(age, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
        }
    }
}
