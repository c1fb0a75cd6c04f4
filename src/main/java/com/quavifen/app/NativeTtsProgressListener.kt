/*
 * Relays Android text-to-speech progress callbacks, which arrive off the UI thread, to JavaScript
 * handlers in the activity's WebViews. Start, done and error events go through
 * dispatchTtsCallback, which always runs the main-WebView script and also notifies the library
 * WebView when the utterance id starts with lib_tts_. Range events reach only the main WebView.
 * Done and error report a non-null id to TtsPlaybackController before the JavaScript is queued.
 */
package com.quavifen.app

import android.speech.tts.UtteranceProgressListener
import android.webkit.WebView

import com.quavifen.app.tts.TtsPlaybackController

/**
 * UtteranceProgressListener that translates native Android TTS callbacks into
 * JavaScript callbacks evaluated on the main WebView, and on the library
 * WebView for library utterances.
 */
class NativeTtsProgressListener(private val activity: MainActivity) :
    UtteranceProgressListener() {

    /**
     * Posts to the UI thread because evaluateJavascript must be called there. eventName becomes
     * the library handler's first argument; for example, onDone for the id lib_tts_3 sends 'end'
     * with 'lib_tts_3'.
     */
    private fun dispatchTtsCallback(jsMain: String, eventName: String, utteranceId: String?) {
        activity.runOnUiThread {
            activity.webView.evaluateJavascript(jsMain, null)
            // The library WebView may not have been created yet.
            val libraryWebView: WebView? =
                try {
                    activity.libraryWebView
                } catch (_: UninitializedPropertyAccessException) {
                    null
                }
            if (libraryWebView != null &&
                utteranceId != null &&
                utteranceId.startsWith("lib_tts_")
            ) {
                libraryWebView.evaluateJavascript(
                    "if (window.__onLibraryTtsEvent) { window.__onLibraryTtsEvent('$eventName', '$utteranceId'); }",
                    null
                )
            }
        }
    }

    override fun onStart(utteranceId: String?) {
        dispatchTtsCallback(
            "if (window.onNativeTtsStart) { window.onNativeTtsStart('$utteranceId'); }",
            "start",
            utteranceId
        )
    }

    override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
        activity.runOnUiThread {
            activity.webView.evaluateJavascript(
                "if (window.onNativeTtsRange) { window.onNativeTtsRange('$utteranceId', $start, $end); }",
                null
            )
        }
    }

    override fun onDone(utteranceId: String?) {
        if (utteranceId != null) {
            TtsPlaybackController.onUtteranceDone(utteranceId)
        }
        dispatchTtsCallback(
            "if (window.onNativeTtsDone) { window.onNativeTtsDone('$utteranceId'); }",
            "end",
            utteranceId
        )
    }

    override fun onError(utteranceId: String?) {
        if (utteranceId != null) {
            TtsPlaybackController.onUtteranceDone(utteranceId)
        }
        dispatchTtsCallback(
            "if (window.onNativeTtsError) { window.onNativeTtsError('$utteranceId'); }",
            "error",
            utteranceId
        )
    }
}
