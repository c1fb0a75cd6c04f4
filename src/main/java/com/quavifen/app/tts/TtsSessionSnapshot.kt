/*
 * Immutable record of one text-to-speech session's playback state and labels.
 */
package com.quavifen.app.tts

data class TtsSessionSnapshot(
    val state: TtsPlaybackState = TtsPlaybackState.STOPPED,
    val source: String = "",
    val title: String = "",
    val subtitle: String = "",
)
