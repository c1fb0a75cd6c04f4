/*
 * Holds at most one alarm ringtone at a time. start stops any previous ringtone, resolves a URI
 * through RingtoneSupport and plays it. stop clears the shared reference before it halts playback.
 */
package com.quavifen.app.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build

/**
 * Plays the morning alarm tone through the device USAGE_ALARM stream.
 */
object MorningAlarmAlertPlayer {
    @Volatile
    private var activeRingtone: Ringtone? = null

    fun start(context: Context) {
        stop()

        try {
            val appContext = context.applicationContext
            val uri = RingtoneSupport.resolveAlarmRingtoneUri(appContext) ?: return
            val ringtone = RingtoneManager.getRingtone(appContext, uri) ?: return

            // The audio attributes and the looping flag are set only on Android P and later; on
            // earlier versions the ringtone plays without these settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.audioAttributes =
                    AudioAttributes
                        .Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                ringtone.isLooping = false
            }

            ringtone.play()
            activeRingtone = ringtone
        } catch (_: Exception) {
            // Any failure leaves no ringtone recorded, so a later stop has nothing to act on.
            activeRingtone = null
        }
    }

    fun stop() {
        val ringtone = activeRingtone
        activeRingtone = null
        if (ringtone != null) {
            try {
                if (ringtone.isPlaying) ringtone.stop()
            } catch (_: Exception) {
            }
        }
    }
}
