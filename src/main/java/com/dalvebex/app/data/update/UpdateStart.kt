/*
 * What starting an update led to, for the prompt to act on: nothing more to do, a download or an
 * install under way, a page to open, or the install-unknown-apps permission to ask for.
 */
package com.dalvebex.app.data.update

/** The outcome of [AppUpdates.start]. */
sealed interface UpdateStart {
    /** The update flow took over, or nothing could be started. */
    data object None : UpdateStart

    /** A download of the new version is under way. */
    data object Download : UpdateStart

    /** The new version is being installed. */
    data object Install : UpdateStart

    /** The new version is fetched from [url] in a browser. */
    data class OpenUrl(val url: String) : UpdateStart

    /** Installing needs the install-unknown-apps permission first. */
    data object RequestPackageInstallPermission : UpdateStart
}
