package com.quavifen.app.alarm

/**
 * Snapshot of the practice currently running in the service.
 */
data class ActiveServiceSnapshot(
    val stage: String,
    val isPlaying: Boolean,
    val isPaused: Boolean,
    val pujaVariant: String,
    val pujaPositionSec: Int,
    val meditationMode: String,
    val meditationMinutes: Int,
    val meditationElapsedSec: Int,
    val meditationRemainingSec: Int,
    // Sati session fields.
    val satiMode: String = "walk",
    val satiLevel: String = "normal",
    val satiStepIdx: Int = 0,
    val satiRemainingSec: Int = 60,
    val satiCueIdx: Int = 0,
    val meditationBellMode: String = "clock",
)
