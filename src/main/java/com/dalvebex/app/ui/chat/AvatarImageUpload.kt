/*
 * The avatar upload helper of MyProfileViewModel: it encodes the picked photo on the IO
 * dispatcher, uploads it and refreshes the screen.
 */
package com.dalvebex.app.ui.chat

import android.net.Uri
import com.dalvebex.app.data.chat.ImageCompressor
import com.dalvebex.app.ui.profile.MyProfileViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Кодируем фото профиля на IO-диспетчере, загружаем его в профиль и
 *  обновляем экран. */
suspend fun MyProfileViewModel.uploadAvatarImage(uri: Uri) {
    // This runs directly in the caller's coroutine, so any failure goes to the caller and refresh
    // runs only after a successful upload.
    val images = withContext(Dispatchers.IO) { ImageCompressor.readAvatarImages(application, uri) }
    profileRepository.uploadAvatar(images)
    refresh()
}
