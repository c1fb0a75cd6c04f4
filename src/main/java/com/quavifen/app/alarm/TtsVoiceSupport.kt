package com.quavifen.app.alarm

import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log

import java.util.Locale

object TtsVoiceSupport {

    /**
     * Returns null when the engine lists no voices or any call throws, and only sets the engine
     * voice when a Korean voice is found.
     */
    fun selectBestKoreanVoice(engine: TextToSpeech): Voice? {
        return try {
            val voices = engine.voices ?: return null
            val koreanVoices = voices
                .filter { it.locale.language == "ko" }
                .sortedByDescending { it.quality }

            // The list is sorted by quality, highest first, so each tier picks its best match:
            // "neural" or quality 500+ (non-legacy), then "network" or 400+, then non-legacy
            // "ko-kr-x", then any Korean voice.
            val best = koreanVoices.firstOrNull {
                it.name.contains("neural", ignoreCase = true) ||
                    (it.quality >= 500 && !it.name.contains("legacy", ignoreCase = true))
            } ?: koreanVoices.firstOrNull {
                it.name.contains("network", ignoreCase = true) ||
                    it.quality >= 400
            } ?: koreanVoices.firstOrNull {
                it.name.contains("ko-kr-x", ignoreCase = true) &&
                    !it.name.contains("legacy", ignoreCase = true)
            } ?: koreanVoices.firstOrNull()

            if (best != null) {
                engine.voice = best
            }
            best
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Sets the Korean locale (falling back to the default locale), the best available Korean voice,
     * speech rate, pitch and audio attributes. Returns the result of setLanguage.
     *
     * @param speechRate speech rate passed to the engine
     * @param pitch pitch passed to the engine
     * @param usage e.g. AudioAttributes.USAGE_MEDIA
     * @param contentType e.g. AudioAttributes.CONTENT_TYPE_SPEECH
     */
    fun configureKoreanTts(
        engine: TextToSpeech,
        speechRate: Float,
        pitch: Float = 0.95f,
        usage: Int = AudioAttributes.USAGE_MEDIA,
        contentType: Int = AudioAttributes.CONTENT_TYPE_SPEECH,
        tag: String = "TtsVoiceSupport"
    ): Int {
        // When Korean data is missing or unsupported, the default locale is used, and the returned
        // code is that of the second call.
        var result = engine.setLanguage(Locale.KOREAN)
        if (result == TextToSpeech.LANG_MISSING_DATA ||
            result == TextToSpeech.LANG_NOT_SUPPORTED) {
            result = engine.setLanguage(Locale.getDefault())
        }

        // This runs even after the fallback, so any installed Korean voice is still applied.
        selectBestKoreanVoice(engine)?.let { voice ->
            Log.i(tag, "Selected Korean TTS voice: name=${voice.name}, quality=${voice.quality}")
        }

        engine.setSpeechRate(speechRate)
        engine.setPitch(pitch)

        // Failures here are swallowed and do not change the returned code.
        try {
            engine.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(contentType)
                    .build()
            )
        } catch (_: Exception) {}

        return result
    }
}
