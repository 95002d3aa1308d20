/*
 * Keeps other users' profiles in a memory map mirrored to a JSON file, answers reads from that map
 * while an entry is younger than five minutes, and otherwise fetches from the server. Every
 * successful fetch stores the entry, schedules a rewrite of the whole snapshot file and emits the
 * user's online flag. A 410 reply moves the user into a deleted set that short-circuits all later
 * reads. Own-profile edits, avatar upload and the block and friend actions call the server first
 * and then zero the entry's timestamp so the next read refetches.
 */
package com.dalvebex.app.data.profile

import com.dalvebex.app.TokenStore
import com.dalvebex.app.data.chat.ImageCompressor
import com.dalvebex.app.data.network.ApiClient
import com.dalvebex.app.data.network.dto.ProfileResponse
import com.dalvebex.app.data.network.dto.UpdateProfileRequest
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Central cache + API gateway for other-user profiles AND the business logic
 * for editing our own profile.
 *
 * Cache semantics:
 *  - [getProfile] reads from the in-memory cache, which is hydrated from disk.
 *    Fresh hits (within [TTL_MS]) are returned without hitting the network.
 *  - [getProfile] with `forceRefresh = true` always hits the network and then
 *    rewrites the cache entry.
 *  - 410 Gone → the user has permanently deleted their account. The repository
 *    remembers them in [deletedUsers] and future [getProfile] calls throw
 *    [UserDeletedException]. The set is persisted across launches.
 *  - Mutations (`updateOwnProfile`, `uploadAvatar`, block/friend actions)
 *    expire the relevant cache entries so the next read is fresh.
 */
class ProfileRepository(
    private val tokenStore: TokenStore,
    private val cacheFile: File,
    appScope: CoroutineScope,
) {

    /**
     * Used only for the snapshot file: unknown keys in the file are skipped on decode, and
     * properties equal to their defaults are left out on encode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }

    /** In-memory cache. Read-through: see [getProfile]. */
    internal val cache = ConcurrentHashMap<Long, Entry>()

    /** Users we know have permanently deleted their accounts. */
    internal val deletedUsers = ConcurrentHashMap.newKeySet<Long>()

    /**
     * Channel of (userId, isOnline) pairs that the repository has freshly
     * learned about.
     */
    private val _onlineUpdates = kotlinx.coroutines.flow.MutableSharedFlow<Pair<Long, Boolean?>>(
        replay = 0,
        extraBufferCapacity = 16,
    )
    /**
     * Read-only view for collectors; tryEmit on the private flow never suspends, and its result is
     * ignored, so an update that finds no room in the 16-slot buffer is dropped.
     */
    val onlineUpdates: kotlinx.coroutines.flow.SharedFlow<Pair<Long, Boolean?>> = _onlineUpdates

    /**
     * Loading runs in the background on Dispatchers.IO, so a getProfile call made before it
     * finishes finds an empty map and goes to the network.
     */
    init {
        // Hydrate from disk.
        appScope.launch(Dispatchers.IO) {
            try {
                if (cacheFile.exists()) {
                    val snap = json.decodeFromString(Snapshot.serializer(), cacheFile.readText())
                    // Entries are keyed by the profile's own id, the same key getProfile uses.
                    snap.entries.forEach { cache[it.profile.userId] = it }
                    deletedUsers.addAll(snap.deletedUsers)
                }
            } catch (_: Exception) {
                // Corrupt cache — start fresh.
                cache.clear(); deletedUsers.clear()
            }
        }
    }

    /** Mark a user's cache entry stale. Forces the next [getProfile] call to hit the network. */
    fun expire(userId: Long) { cache.computeIfPresent(userId) { _, e -> e.copy(fetchedAtMillis = 0L) } }

    /**
     * Return the cached profile when fresh, fetch & store otherwise. Throws
     * [UserDeletedException] on 410 or when the user is already known to have
     * deleted their account.
     */
    suspend fun getProfile(userId: Long, forceRefresh: Boolean = false): ProfileResponse {
        // The deleted set is checked before the cache, so a known-deleted user never reaches the
        // network, even with forceRefresh.
        if (deletedUsers.contains(userId)) throw UserDeletedException(userId)
        cache[userId]?.let { entry ->
            if (!forceRefresh && (System.currentTimeMillis() - entry.fetchedAtMillis) < TTL_MS) {
                return entry.profile
            }
        }
        val fresh = try {
            ApiClient.service.getProfile(userId)
        } catch (e: retrofit2.HttpException) {
            // Only 410 is turned into UserDeletedException; every other HTTP error is rethrown
            // unchanged and leaves the cache alone.
            if (e.code() == 410) {
                deletedUsers.add(userId)
                cache.remove(userId)
                // The snapshot is rewritten so the deleted user is still known after a restart.
                persist()
                throw UserDeletedException(userId)
            }
            throw e
        }
        // The timestamp is taken after the reply arrives, so the five-minute window starts from
        // receipt.
        cache[userId] = Entry(fresh, System.currentTimeMillis())
        persist()
        // Tell listeners the user's online/offline state.
        _onlineUpdates.tryEmit(userId to fresh.isOnline)
        return fresh
    }

    /** [getProfile] for lists that show what they can: null when the profile cannot be had. */
    suspend fun profile(userId: Long): ProfileResponse? = runCatching { getProfile(userId) }.getOrNull()

    /** The current profile of [userId] from the server, as a profile screen shows it after a change. */
    suspend fun load(userId: Long): ProfileResponse = getProfile(userId, forceRefresh = true)

    /**
     * Run a request, then expire the cache for `userId` so the
     * next read sees the latest server state.
     */
    suspend fun mutate(userId: Long, block: suspend () -> Unit) {
        // expire runs only if block returns normally; when the request throws, the cached entry
        // keeps its old timestamp.
        block()
        expire(userId)
    }

    /** Persist the cache snapshot to disk asynchronously, swallowing IO errors. */
    private var persistJob: Job? = null
    private val scope = appScope
    /**
     * Each call cancels the previously launched write, and the snapshot is built inside the new
     * job, so it holds the map's contents at write time, not at call time.
     */
    @Synchronized fun persist() {
        persistJob?.cancel()
        persistJob = scope.launch(Dispatchers.IO) {
            try {
                cacheFile.parentFile?.mkdirs()
                // toList copies both concurrent collections, so the serializer works on a fixed
                // list while other threads keep updating them.
                val snapshot = Snapshot(cache.values.toList(), deletedUsers.toList())
                cacheFile.writeText(json.encodeToString(Snapshot.serializer(), snapshot))
            } catch (_: IOException) { /* ignore */ }
        }
    }

    // ── Own-profile mutations ───────────────────────────────────────

    suspend fun updateOwnProfile(req: UpdateProfileRequest) {
        ApiClient.service.updateOwnProfile(req)
        // When no user id is stored, the request still runs but no cache entry is expired.
        tokenStore.getUserId()?.let { expire(it) }
    }

    suspend fun uploadAvatar(img: ImageCompressor.AvatarImages) {
        // Both renditions go out as WebP multipart parts named large and thumb.
        val mime = "image/webp".toMediaType()
        val large = MultipartBody.Part.createFormData(
            "large", "large.webp", img.large.toRequestBody(mime)
        )
        val thumb = MultipartBody.Part.createFormData(
            "thumb", "thumb.webp", img.thumb.toRequestBody(mime)
        )
        ApiClient.service.uploadAvatar(large, thumb)
        tokenStore.getUserId()?.let { expire(it) }
    }

    /**
     * Each action expires only the target user's entry, not our own.
     */
    suspend fun block(userId: Long)             { mutate(userId) { ApiClient.service.blockUser(userId) } }
    suspend fun unblockUser(userId: Long)       { mutate(userId) { ApiClient.service.unblockUser(userId) } }
    suspend fun requestFriend(userId: Long)     { mutate(userId) { ApiClient.service.requestFriend(userId) } }
    suspend fun acceptFriend(userId: Long)      { mutate(userId) { ApiClient.service.acceptFriend(userId) } }
    suspend fun rejectFriend(userId: Long)      { mutate(userId) { ApiClient.service.rejectFriend(userId) } }
    suspend fun unfriend(userId: Long)          { mutate(userId) { ApiClient.service.unfriend(userId) } }

    /**
     * fetchedAtMillis is the wall-clock time of the fetch; 0 marks an entry stale.
     */
    @Serializable data class Entry(
        val profile: ProfileResponse,
        val fetchedAtMillis: Long,
    )

    /**
     * Serialized form of the whole cache file: all entries plus the deleted-user ids.
     */
    @Serializable data class Snapshot(
        val entries: List<Entry>,
        val deletedUsers: List<Long>,
    )

    private companion object {
        /**
         * 5 × 60 × 1000 = 300,000 ms.
         */
        const val TTL_MS = 5L * 60L * 1000L    // 5 minutes
    }
}
