/*
 * The three session states the controller keeps and the service maps to media-session states.
 */
package com.quavifen.app.tts

enum class TtsPlaybackState {
    STOPPED,
    PLAYING,
    PAUSED,
}
