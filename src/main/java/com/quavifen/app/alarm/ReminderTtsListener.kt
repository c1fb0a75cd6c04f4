package com.quavifen.app.alarm

import android.speech.tts.UtteranceProgressListener

internal class ReminderTtsListener(
    private val stopServiceOnDone: Boolean,
    private val service: MorningAlarmService,
) : UtteranceProgressListener() {
    override fun onStart(utteranceId: String?) {}

    /**
     * Posted to mainHandler so that service state changes run on its thread rather than the
     * callback's.
     */
    override fun onDone(utteranceId: String?) {
        if (stopServiceOnDone) {
            service.mainHandler.post { service.stopAndFinish() }
        } else {
            service.mainHandler.post { service.releaseReminderTts() }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        if (stopServiceOnDone) {
            service.mainHandler.post { service.stopAndFinish() }
        } else {
            service.mainHandler.post { service.releaseReminderTts() }
        }
    }
}
