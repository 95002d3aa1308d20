/*
 * Fetches the server's version record, compares it with this build's code and publishes at most
 * one update Prompt through a StateFlow for the UI to collect. check decides which prompt appears.
 * A minimum above this build forces a required prompt. A newer latest version gives an optional
 * one only if it was not dismissed and, for Play installs, only when Play confirms an update.
 * dismiss stores the offered version. startUpdate carries a shown prompt into Play's immediate
 * update flow or a browser.
 */
package com.dalvebex.app.data.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.dalvebex.app.data.network.ApiClient

import java.util.Locale

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Checks the server for a newer app version and exposes the update prompt to show. A required
 *  update (server `min` above this build) can't be dismissed. Play installs go through the Play
 *  in-app updater; other installs open the download page. */
object AppUpdates {
    /**
     * Must be assigned before installedFromPlay, check, playHasUpdate or dismiss run, since
     * lateinit throws when read unset.
     */
    lateinit var appContext: Context

    data class Prompt(
        val required: Boolean,
        val viaPlay: Boolean,
        val versionName: String,
        /** Release notes for the current locale, or null when the server omitted them. */
        val note: String?,
        /** Download page, opened for non-Play installs and as the last fallback. */
        val url: String,
    ) {
        /** Where the new version can be fetched by hand when starting the update fails. */
        val installUrl: String? get() = url.ifBlank { null }
    }

    private val _prompt = MutableStateFlow<Prompt?>(null)
    val prompt: StateFlow<Prompt?> = _prompt.asStateFlow()

    @Volatile private var lastCheck = 0L
    /**
     * Latest version code from the last optional prompt; dismiss persists it, and it stays 0 until
     * such a prompt is shown.
     */
    private var offeredLatest = 0

    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    private const val THROTTLE_MS = 60L * 60 * 1000

    /** Version code of this build. */
    private const val VERSION_CODE = 32

    /**
     * Computed once on first read; any lookup error counts as a non-Play install.
     */
    val installedFromPlay: Boolean by lazy {
        val packageManager = appContext.packageManager
        val installer = try {
            if (Build.VERSION.SDK_INT >= 30) {
                packageManager.getInstallSourceInfo(appContext.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") packageManager.getInstallerPackageName(appContext.packageName)
            }
        } catch (error: Throwable) {
            null
        }
        installer == "com.android.vending"
    }

    /** Awaits [task] on the main thread; a failed task yields null. */
    suspend fun <T> awaitOrNull(task: Task<T>): T? = suspendCancellableCoroutine { cont ->
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { cont.resume(it) }
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD) { cont.resume(null) }
    }

    // Throttled to once an hour; a failed request clears the throttle.
    suspend fun check() {
        val now = System.currentTimeMillis()
        // A call 30 minutes after the last one sees 1,800,000 < 3,600,000 and returns at once.
        if (now - lastCheck < THROTTLE_MS) return
        lastCheck = now
        // lastCheck is set before the request so an overlapping call is throttled; resetting it to
        // 0 on failure lets the next call retry immediately.
        val info = runCatching { ApiClient.plainService.appVersion() }.getOrElse {
            lastCheck = 0
            return
        }
        val url = info.url.ifBlank { "https://downloads.example/" }
        // A "zh" device language selects the "zh" notes and any other language selects "en"; a
        // blank note becomes null.
        val note = (info.notes[if (Locale.getDefault().language == "zh") "zh" else "en"])?.ifBlank { null }
        // With this build at 32, a server min of 33 yields a required prompt even if the version
        // was dismissed.
        if (VERSION_CODE < info.min) {
            _prompt.value = Prompt(required = true, viaPlay = installedFromPlay, versionName = info.latestName, note = note, url = url)
            return
        }
        // A required prompt from an earlier check is cleared once min no longer exceeds this
        // build, while an optional prompt is kept.
        _prompt.value.takeIf { it?.required == true }?.let { _prompt.value = null }
        // With latest 35 and a stored dismissed_latest of 35 nothing is offered, but latest 36
        // would be.
        if (info.latest <= VERSION_CODE || info.latest <= appContext.getSharedPreferences("app_update", Context.MODE_PRIVATE).getInt("dismissed_latest", 0)) return
        // Play installs only get the prompt when Play itself reports an update.
        if (installedFromPlay && !playHasUpdate()) return
        offeredLatest = info.latest
        _prompt.value = Prompt(required = false, viaPlay = installedFromPlay, versionName = info.latestName, note = note, url = url)
    }

    suspend fun playHasUpdate(): Boolean {
        val updateInfo = withTimeoutOrNull(10_000) {
            awaitOrNull(AppUpdateManagerFactory.create(appContext).appUpdateInfo)
        }
        return updateInfo?.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
    }

    fun dismiss() {
        appContext.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().putInt("dismissed_latest", offeredLatest).apply()
        // Required prompts stay visible and only optional ones are cleared.
        if (_prompt.value?.required != true) _prompt.value = null
    }

    /** Shows a required-update prompt pointing at the download page, unless one is already shown. */
    fun onUpgradeRequired() {
        // Keeps a required prompt from check, which carries a version name and notes, from being
        // replaced.
        if (_prompt.value?.required == true) return
        _prompt.value = Prompt(required = true, viaPlay = installedFromPlay, versionName = "", note = null, url = "https://downloads.example/")
    }

    /**
     * Starts the update the prompt offers: Play installs go through Play's flow (or the store
     * page), other installs get the download page to open.
     */
    suspend fun start(activity: Activity, prompt: Prompt): UpdateStart {
        if (!prompt.viaPlay) return UpdateStart.OpenUrl(prompt.url)
        startUpdate(activity, null, prompt)
        return UpdateStart.None
    }

    // Starts the update offered by the prompt.
    suspend fun startUpdate(activity: Activity, launcher: ActivityResultLauncher<IntentSenderRequest>?, prompt: Prompt) {
        if (!prompt.viaPlay) {
            openUrl(activity, prompt.url)
            return
        }
        val manager = AppUpdateManagerFactory.create(activity)
        // Update info is fetched again at tap time; a timeout or failed task leaves info null, so
        // the store links are tried.
        val info = withTimeoutOrNull(10_000) { awaitOrNull(manager.appUpdateInfo) }
        val options = AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
        if (info != null && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            info.isUpdateTypeAllowed(options)
        ) {
            // Without a launcher this returns without opening anything.
            if (launcher != null) manager.startUpdateFlowForResult(info, launcher, options)
            return
        }
        // Otherwise open the store page, then the download page.
        if (!openUrl(activity, "market://details?id=${activity.packageName}") &&
            !openUrl(activity, "https://play.google.com/store/apps/details?id=${activity.packageName}")
        ) openUrl(activity, prompt.url)
    }

    /**
     * Returns false when startActivity throws, for example when no app handles the URL, so
     * startUpdate moves on to the next link.
     */
    fun openUrl(activity: Activity, url: String): Boolean = runCatching {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.isSuccess
}
