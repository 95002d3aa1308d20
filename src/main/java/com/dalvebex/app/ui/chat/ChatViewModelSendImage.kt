/*
 * Adds image and location sends to ChatViewModel and routes both through runSend, so each one sets
 * isSending and reloads history when it succeeds.
 */
package com.dalvebex.app.ui.chat

import android.net.Uri
import com.dalvebex.app.data.chat.ImageCompressor
import com.dalvebex.app.data.chat.SharedLocation
import com.dalvebex.app.data.location.ReverseGeocoder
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
        // Accepts a fix up to 60 seconds old; isSending stays true while a fresh one is sought.
        val fix = application.locationRepository.deviceLocationProvider.getCurrentLocation(
            maxCachedAgeMs = 60_000,
        )
        val address = ReverseGeocoder.addressOf(application, fix.lat, fix.lng)
        chatRepository.sendLocation(peerUserId, SharedLocation(fix.lat, fix.lng, address))
    }
}
