/*
 * Adds image and location sends to ChatViewModel and routes both through runSend, so each one sets
 * isSending and reloads history when it succeeds. A separate helper uploads an avatar for
 * MyProfileViewModel without runSend and then refreshes that screen.
 */
package com.dalvebex.app.ui.chat

import android.net.Uri
import com.dalvebex.app.data.chat.ImageCompressor
import com.dalvebex.app.data.chat.SharedLocation
import com.dalvebex.app.data.location.ReverseGeocoder
import com.dalvebex.app.ui.profile.MyProfileViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Читаем фото в байты на IO-диспетчере и отправляем собеседнику. */
fun ChatViewModel.sendImage(uri: Uri) {
    runSend {
        // Only the file read runs on IO. The upload runs in the caller's context.
        val bytes = withContext(Dispatchers.IO) { ImageCompressor.readImageBytes(application, uri) }
        chatRepository.sendImage(peerUserId, bytes)
    }
}

/** Определяем текущее местоположение, находим его адрес и отправляем
 *  собеседнику. */
fun ChatViewModel.sendLocation() {
    runSend {
        // Waits up to 60 seconds for a location fix, and isSending stays true the whole time.
        val fix = application.locationRepository.deviceLocationProvider.getCurrentLocation(
            timeoutMillis = 60_000,
        )
        val address = ReverseGeocoder.addressOf(application, fix.lat, fix.lng)
        chatRepository.sendLocation(peerUserId, SharedLocation(fix.lat, fix.lng, address))
    }
}

/** Кодируем фото профиля на IO-диспетчере, загружаем его в профиль и
 *  обновляем экран. */
suspend fun MyProfileViewModel.uploadAvatarImage(uri: Uri) {
    // This runs directly in the caller's coroutine, so any failure goes to the caller and refresh
    // runs only after a successful upload.
    val images = withContext(Dispatchers.IO) { ImageCompressor.readAvatarImages(application, uri) }
    profileRepository.uploadAvatar(images)
    refresh()
}
