/*
 * The sound side of a call over AudioManager: audio focus and communication mode while a call runs,
 * the earpiece or the loudspeaker, the ringtone of an incoming call, the ringback tone while the
 * peer's phone rings, and the proximity wake lock that turns the screen off at the ear. CallManager
 * pairs startCall with stopCall in finish; tones stop on accept, answer or connect.
 */
package com.dalvebex.app.data.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.PowerManager
import android.util.Log

/** Call audio routing, ring and ringback tones, and proximity screen-off for one call at a time. */
class CallAudio(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    private var focusRequest: AudioFocusRequest? = null
    private var ringtone: Ringtone? = null
    private var ringback: ToneGenerator? = null
    private var proximityLock: PowerManager.WakeLock? = null

    /** Takes audio focus and switches to voice communication; a video call starts on the loudspeaker. */
    @Synchronized
    fun startCall(video: Boolean) {
        if (focusRequest == null) {
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .build()
                .also { audioManager.requestAudioFocus(it) }
        }
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeaker(video)
    }

    /** Stops every tone, releases the proximity lock, and gives the audio back to normal use. */
    @Synchronized
    fun stopCall() {
        stopTones()
        setProximityScreenOff(false)
        setSpeaker(false)
        audioManager.mode = AudioManager.MODE_NORMAL
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
    }

    /** Plays the device ringtone in a loop for an incoming call, unless the phone is silenced. */
    @Synchronized
    fun startRinging() {
        stopTones()
        if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
            ?: return
        ringtone = runCatching { RingtoneManager.getRingtone(context, uri) }.getOrNull()?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
    }

    /** Plays the ringback tone the caller hears while the peer's phone rings. */
    @Synchronized
    fun startRingback() {
        stopTones()
        // A tone generator can fail to start when the audio system is busy; the call goes on silent.
        ringback = runCatching {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, RINGBACK_VOLUME).apply {
                startTone(ToneGenerator.TONE_SUP_RINGTONE)
            }
        }.onFailure { Log.w(TAG, "no ringback tone", it) }.getOrNull()
    }

    /** Stops the ringtone and the ringback tone. */
    @Synchronized
    fun stopTones() {
        ringtone?.stop()
        ringtone = null
        ringback?.run {
            stopTone()
            release()
        }
        ringback = null
    }

    /** Routes call audio to the loudspeaker or back to the earpiece. */
    @Synchronized
    fun setSpeaker(on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val speaker = audioManager.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            if (on && speaker != null) {
                audioManager.setCommunicationDevice(speaker)
            } else {
                audioManager.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = on
        }
    }

    /** Turns the screen off while the phone is at the ear (a voice call on the earpiece). */
    @Synchronized
    fun setProximityScreenOff(on: Boolean) {
        if (on) {
            if (proximityLock?.isHeld == true) return
            if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
            proximityLock = powerManager
                .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Nearby:call-proximity")
                .apply { acquire() }
        } else {
            proximityLock?.let { if (it.isHeld) it.release() }
            proximityLock = null
        }
    }

    companion object {
        private const val TAG = "CallAudio"

        /** Ringback volume, 0-100. */
        private const val RINGBACK_VOLUME = 80
    }
}
