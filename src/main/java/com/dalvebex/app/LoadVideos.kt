/*
 * Starts a video refresh, but only for a nonzero own id.
 */
package com.dalvebex.app

import androidx.lifecycle.viewModelScope
import com.dalvebex.app.ui.video.VideosViewModel
import kotlinx.coroutines.launch

/** Refreshes the model's list unless [ownId] is 0 (no signed-in user yet). */
fun VideosViewModel.load(ownId: Long) {
    // An id of 0 skips the refresh. Otherwise refresh runs in viewModelScope, so it is cancelled
    // when the view model is cleared.
    if (ownId == 0L) return
    viewModelScope.launch { refresh() }
}
