/*
 * Wraps device vibration so callers need only a Context. Each public call looks up the vibrator
 * again and swallows any exception, so a missing vibrator or a failed call does nothing instead of
 * crashing.
 */
package com.quavifen.app.alarm

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * [VibrationEffect] helpers. Uses the [VibratorManager] default vibrator on API 31+,
 * and the vibrator service otherwise.
 */
object VibratorSupport {

    private fun defaultVibrator(context: Context): Vibrator? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    fun vibrateOneShot(context: Context, durationMs: Long) {
        try {
            // Durations below 1 ms are raised to 1, so 0 becomes 1, because createOneShot rejects
            // non-positive durations.
            defaultVibrator(context)?.vibrate(
                VibrationEffect.createOneShot(durationMs.coerceAtLeast(1L), VibrationEffect.DEFAULT_AMPLITUDE)
            )
        } catch (_: Exception) {}
    }

    fun vibrateWaveform(context: Context, timings: LongArray, repeat: Int = -1) {
        try {
            // A repeat of -1 plays the pattern once, and timings alternate off and on durations,
            // starting with an off delay.
            defaultVibrator(context)?.vibrate(VibrationEffect.createWaveform(timings, repeat))
        } catch (_: Exception) {}
    }

    fun cancel(context: Context) {
        try {
            defaultVibrator(context)?.cancel()
        } catch (_: Exception) {}
    }
}
