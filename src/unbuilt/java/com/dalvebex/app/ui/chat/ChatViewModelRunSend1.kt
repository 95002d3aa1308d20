/*
 * Suspend helper bodies for the chat, nearby, profile and video view models. These include the
 * send wrapper, a location race across backends, an encrypted profile-cache write, a call clock
 * tick, auto-scroll, a peer profile refresh, nearby paging, video operations and flow delegation.
 * Each helper talks to its model only through the model's `_uiState`, replacing it with `update {
 * copy(...) }`. Each helper either resets `busy` or `loadingMore`, or records an `error`, so the
 * UI never stays stuck in a loading state after a failure.
 */
package com.dalvebex.app.ui.chat

import android.location.Location
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import com.dalvebex.app.data.call.CallPhase
import com.dalvebex.app.data.call.CallState
import com.dalvebex.app.data.chat.ChatMessage
import com.dalvebex.app.data.location.DeviceLocation
import com.dalvebex.app.data.location.DeviceLocationProvider
import com.dalvebex.app.data.location.LocationDisabledException
import com.dalvebex.app.data.location.LocationUnavailableException
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.profile.ProfileRepository
import com.dalvebex.app.data.profile.ProfileRepository.Snapshot
import com.dalvebex.app.data.profile.UserDeletedException
import com.dalvebex.app.data.signal.KeystoreEncryption
import com.dalvebex.app.data.video.VideoProcessor
import com.dalvebex.app.data.video.VideoTooLargeException
import com.dalvebex.app.errorText
import com.dalvebex.app.ui.nearby.NearbyUiState
import com.dalvebex.app.ui.nearby.NearbyViewModel
import com.dalvebex.app.ui.profile.MyProfileViewModel
import com.dalvebex.app.ui.video.ComposeState.Processing
import com.dalvebex.app.ui.video.ComposeState.Ready
import com.dalvebex.app.ui.video.VideosViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.ChannelFlowOperator
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import net.nearbyapp.R
import retrofit2.HttpException
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Sets isSending and clears the old errorMessage before running the action. History is refreshed
 * only after the action succeeds, and every exit path sets isSending back to false.
 */
private suspend fun runSendCase0(model: ChatViewModel, action: (suspend () -> Unit)) {
    val _uiState = model._uiState
    val application = model.application
    _uiState.update { it.copy(isSending = true, errorMessage = null) }
    try {
        action()
        model.refreshHistory()
        _uiState.update { it.copy(isSending = false) }
    } catch (e: HttpException) {
        // An HTTP 410 response means the peer's account no longer exists. The peer is recorded as
        // deleted and no error is shown; `peerIsFriend` simply becomes false.
        if (e.code() == 410) {
            // The peer's account is gone: mark it deleted and drop the cached profile.
            val profileRepository = model.profileRepository
            val peerUserId = model.peerUserId
            profileRepository.deletedUsers.add(peerUserId)
            profileRepository.cache.remove(peerUserId)
            profileRepository.persist()
            _uiState.update { it.copy(isSending = false, errorMessage = null, peerIsFriend = false) }
        } else {
            // For any other HTTP code, 403 and 429 map to their own messages and all other codes
            // get `errorText`'s default text.
            _uiState.update { it.copy(isSending = false, errorMessage = errorText(application, e, mapOf(403 to R.string.error_wait_reply, 429 to R.string.error_new_conversation_limit))) }
        }
    } catch (e: LocationDisabledException) {
        _uiState.update { it.copy(isSending = false, errorMessage = application.getString(R.string.error_location_disabled)) }
    } catch (e: LocationUnavailableException) {
        _uiState.update { it.copy(isSending = false, errorMessage = application.getString(R.string.error_location_unavailable)) }
    } catch (e: Exception) {
        _uiState.update { it.copy(isSending = false, errorMessage = errorText(application, e, mapOf(403 to R.string.error_wait_reply, 429 to R.string.error_new_conversation_limit))) }
    }
}

/**
 * Waits for every backend to finish, then offers null. A `CompletableDeferred` keeps only its
 * first completion, so null wins only if no backend supplied a fix.
 */
private suspend fun runSendCase1(jobs: ArrayList<Job>, done: CompletableDeferred<Location?>) {
    jobs.joinAll()
    done.complete(null)
}

/**
 * Completes only with a real fix, which leaves room for the null fallback.
 */
private suspend fun runSendCase2(locate: suspend () -> Location?, result: CompletableDeferred<Location?>) {
    val location = locate()
    if (location != null) result.complete(location)
}

// Races all location backends: the first non-null fix wins, null once every backend has finished without one.
private suspend fun runSendCase3(provider: DeviceLocationProvider, scope: CoroutineScope): Location? {
    // Play Services is tried first when it is present, followed by one entry for each enabled
    // platform provider.
    val jobs = buildList<suspend () -> Location?> {
        val play: List<suspend () -> Location?> = if (provider.hasPlayServices) listOf(suspend { provider.playServicesLocation() }) else emptyList()
        val platform = provider.enabledPlatformProviders().map { name -> suspend { provider.platformLocation(name) } }
        addAll(play)
        addAll(platform)
    }
    // With no backends there is nothing to race, so the function returns without launching
    // anything.
    if (jobs.isEmpty()) return null
    val result = CompletableDeferred<Location?>()
    jobs.map { locate ->
        scope.launch {
            val location = locate()
            if (location != null) result.complete(location)
        }
    }.let { backends ->
        scope.launch {
            backends.joinAll()
            result.complete(null)
        }
    }
    val location = result.await()
    // Cancels every child job of the scope's Job, which stops the backends still searching and the
    // watcher.
    scope.coroutineContext[Job]?.children?.forEach { it.cancel() }
    return location
}

// Writes the encrypted snapshot to a temp file first, then swaps it in.
private suspend fun runSendCase4(scope: CoroutineScope, repository: ProfileRepository) {
    // Waits 500 ms before snapshotting, so changes made during that window are included in this
    // write.
    delay(500)
    Result.runCatching {
        // `toList` copies both collections, so the snapshot stays fixed while it is being
        // serialized.
        val snapshot = Snapshot(repository.cache.values.toList(), repository.deletedUsers.toList())
        val target = repository.cacheFile
        val tmp = File(target.path + ".tmp")
        val plain = repository.json.encodeToString(Snapshot.serializer(), snapshot).toByteArray()
        // `use` closes the stream before the rename, so the encrypted bytes are fully written
        // first.
        tmp.outputStream().use { it.write(KeystoreEncryption.encrypt(plain)) }
        tmp.renameTo(target)
    }.onFailure { Log.w("ProfileRepository", "profile cache write failed", it) }
}

private suspend fun runSendCase5(state: CallState, time: MutableLongState) {
    // Publishes the current time once per second while the call is connected. After the phase
    // changes, the loop exits at its next check, up to one second later.
    while (state.phase == CallPhase.CONNECTED) {
        time.longValue = System.currentTimeMillis()
        delay(1000)
    }
}

// Scrolls to the newest item for outgoing messages, or when the list is already near it.
private suspend fun runSendCase6(message: ChatMessage?, state: LazyListState) {
    // A null message never scrolls. Otherwise the list scrolls to index 0 for outgoing messages,
    // or when the first visible item is index 0 or 1.
    message?.takeIf { it.isOutgoing || state.firstVisibleItemIndex <= 1 }?.let {
        state.animateScrollToItem(0)
    }
}

private suspend fun runSendCase7(model: ChatViewModel, scope: CoroutineScope) {
    val _uiState = model._uiState
    runCatching {
        // On success, the thumbnail falls back to the full avatar URL, and `isFriend` is true only
        // when the friendship value is exactly "friends".
        model.profileRepository.getProfile(model.peerUserId, true)
    }.onSuccess { p ->
        _uiState.update { it.copy(avatarUrl = p.avatarUrl, avatarThumbUrl = p.avatarThumbUrl ?: p.avatarUrl, isFriend = p.friendship == "friends") }
    }.onFailure {
        // A deleted peer clears `isFriend`. Any other failure leaves the state unchanged.
        if (it is UserDeletedException) _uiState.update { s -> s.copy(isFriend = false) }
    }
}

private suspend fun runSendCase8(model: NearbyViewModel, uiState: NearbyUiState) {
    val existing = uiState.users
    try {
        // Requests 50 users, using the count already loaded as the offset. For example, with 100
        // users loaded, the request asks for 50 starting at 100.
        val page = ApiClient.service.nearby(50, existing.size)
        model._uiState.update { current ->
            // Only append when the list was not replaced while the page was loading.
            if (current.users === existing) {
                // Drops users already in the list. For example, existing IDs {1,2} and a page with
                // {2,3} appends only user 3. `endReached` is set when the page has fewer than 50
                // users.
                val seen = current.users.map { it.userId }.toHashSet()
                current.copy(loadingMore = false, users = current.users + page.filter { it.userId !in seen }, endReached = page.size < 50)
            } else {
                current.copy(loadingMore = false)
            }
        }
    } catch (e: Exception) {
        // Records when the failure happened and clears `loadingMore`, so another load can start
        // later.
        model.loadMoreFailedAt = System.currentTimeMillis()
        model._uiState.update { it.copy(loadingMore = false) }
    }
}

private suspend fun runSendCase9(model: NearbyViewModel): Result<DeviceLocation> =
    runCatching { model.locationRepository.deviceLocationProvider.getCurrentLocation(600_000L) }

private suspend fun runSendCase10(model: MyProfileViewModel, action: suspend () -> Unit) {
    try {
        // Any failure becomes the screen's error text, with no status codes mapped to special
        // messages.
        action()
    } catch (e: Exception) {
        model._uiState.update { it.copy(error = errorText(model.application, e, emptyMap())) }
    }
}

private suspend fun runSendCase11(model: VideosViewModel, id: String) {
    try {
        // The video is removed from the local list only after the repository delete succeeds.
        model.repository.delete(model.userId, id)
        model._uiState.update { it.copy(videos = it.videos.filterNot { v -> v.id == id }) }
    } catch (e: Exception) {
        model._uiState.update { it.copy(error = errorText(model.application, e, emptyMap())) }
    }
}

private suspend fun runSendCase12(model: VideosViewModel, uri: Uri) {
    // Starts at progress 0 and clears any previous error.
    model._uiState.update { it.copy(compose = Processing(0f), error = null) }
    try {
        // The progress callback replaces the compose state with each new fraction, then `Ready`
        // replaces it when preparation finishes.
        val video = VideoProcessor(model.application, false).prepare(uri) { p -> model._uiState.update { it.copy(compose = Processing(p)) } }
        model._uiState.update { it.copy(compose = Ready(video)) }
    } catch (t: CancellationException) {
        throw t
    } catch (t: VideoTooLargeException) {
        // An oversized video gets its own message. Every other failure gets the generic processing
        // message.
        model.fail(model.application.getString(R.string.video_error_too_large))
    } catch (t: Exception) {
        model.fail(model.application.getString(R.string.video_error_process))
    }
}

private suspend fun runSendCase13(model: VideosViewModel, scope: CoroutineScope) {
    // A failed list request is ignored, so the videos already shown stay in place.
    runCatching {
        model.repository.list(model.userId)
    }.onSuccess { list ->
        model._uiState.update { it.copy(videos = list) }
    }
}

private suspend fun runSendCase14(producerScope: ProducerScope<Any?>, channelFlow: ChannelFlow<Any?>) {
    // Hands the flow's values to the producer's channel.
    channelFlow.collectTo(producerScope)
}

private suspend fun runSendCase15(flowCollector: FlowCollector<Any?>, channelFlowOperator: ChannelFlowOperator<Any?, Any?>) {
    // Runs the operator's upstream collection into the collector.
    channelFlowOperator.flowCollect(flowCollector)
}

/**
 * Suspends until the collector has accepted the value.
 */
private suspend fun runSendCase16(value: Any?, collector: FlowCollector<Any?>) {
    collector.emit(value)
}
