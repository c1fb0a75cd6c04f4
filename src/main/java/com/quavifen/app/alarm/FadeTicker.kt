/*
 * Drives alarm volume over time as a Runnable that reposts itself on the service's main handler
 * every 20 ms. Before safeHold the volume is left untouched; after that it is volScale times the
 * bell fade curve, and at safeTotal the player is muted and passed to finishPlayer.
 */
package com.quavifen.app.alarm

import android.media.MediaPlayer
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Polls playback every 20 ms: after [safeHold] the volume is faded over [fadeSpan],
 * and once [safeTotal] has elapsed the player is silenced and finished.
 */
internal class FadeTicker(
    private val completed: AtomicBoolean,
    private val service: MorningAlarmService,
    private val player: MediaPlayer,
    private val startWall: Long,
    private val safeTotal: Long,
    private val safeHold: Long,
    private val fadeSpan: Long,
    private val volScale: Float,
    private val onFinished: () -> Unit,
) : Runnable {
    override fun run() {
        // Comparing against the service's current player stops a stale ticker from touching a
        // newer one. Returning here without reposting ends the loop.
        if (completed.get() || service.isStoppedByUser || service.mediaPlayer != player) return
        val elapsed = SystemClock.elapsedRealtime() - startWall
        if (elapsed >= safeTotal) {
            try {
                player.setVolume(0f, 0f)
            } catch (_: Exception) {
            }
            MorningAlarmService.finishPlayer(completed, service, player, onFinished)
            return
        }
        if (elapsed >= safeHold) {
            // With safeHold 1000, fadeSpan 2000 and elapsed 2000, fadeT is 0.5. Clamping keeps it
            // at 1 once the span is exceeded.
            val fadeT = ((elapsed - safeHold).toFloat() / fadeSpan.toFloat()).coerceIn(0f, 1f)
            val curve = MorningAlarmScheduler.computeBellFadeGain(fadeT)
            val gain = volScale * curve
            try {
                player.setVolume(gain, gain)
            } catch (_: Exception) {
            }
        }
        // This is the only repost, so ticking continues until safeTotal is reached or a guard
        // returns early.
        service.mainHandler.postDelayed(this, 20L)
    }
}
