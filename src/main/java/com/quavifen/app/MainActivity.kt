/*
 * Hosts the app's user interface in a WebView that loads bundled pages from the virtual asset
 * domain, plus an overlay WebView for the remote library site. Requests from the main page are
 * intercepted so that cached library files, cached puja-pack files and bundled audio are served
 * from local storage, with byte-range support for seeking. Page script calls native code through
 * AndroidBridge, for alarms, text-to-speech, widgets, settings screens and the sync stores. Native
 * code calls back by evaluating script that checks whether a window function exists before calling
 * it. An alarm payload, a practice-stop outcome and a page target are held in fields until the
 * page has loaded, and executePendingNavigation then delivers each one once. When the activity
 * pauses, a running practice timer is handed to MorningAlarmService, and its state is read back
 * when the page loads or the activity resumes.
 */
package com.quavifen.app

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.quavifen.app.alarm.AlarmConfigStore
import com.quavifen.app.alarm.AudioAssetCache
import com.quavifen.app.alarm.MorningAlarmConfig
import com.quavifen.app.alarm.MorningAlarmScheduler
import com.quavifen.app.alarm.MorningAlarmService
import com.quavifen.app.alarm.PracticeRuntimeConstants
import com.quavifen.app.alarm.TtsVoiceSupport
import com.quavifen.app.alarm.UserPrefsBackupStore
import com.quavifen.app.alarm.VibratorSupport
import com.quavifen.app.library.DhammadanaLibraryStore
import com.quavifen.app.library.PrivateLibraryUpdater
import com.quavifen.app.library.PujaPackSyncStore
import com.quavifen.app.lockscreen.LockScreenActivity
import com.quavifen.app.lockscreen.LockScreenService
import com.quavifen.app.tts.TtsPlaybackController
import com.quavifen.app.widget.BodhiAppWidgetProvider
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.abs
import kotlin.math.min

class MainActivity : AppCompatActivity() {

    /**
     * Main UI WebView, assigned in onCreate. Code that can run before then checks
     * ::webView.isInitialized first.
     */
    internal lateinit var webView: WebView
    /**
     * Set on the first onPageFinished and never cleared here. Every native-to-page push checks it,
     * so script is not run before the page has defined its window functions.
     */
    private var isWebViewPageLoaded = false
    /**
     * Page id taken from the "navigate_to" intent extra. executePendingNavigation clears it before
     * it runs the navigation, so each request is delivered once.
     */
    private var pendingNavigation: String? = null
    private var pendingSubNavigation: String? = null
    /**
     * JSON object text built by buildAlarmPayloadJsonObject and later placed unquoted into a
     * script as an object literal. While it is non-null, syncActiveBackgroundServiceToPending does
     * not replace it.
     */
    private var pendingAlarmPayloadJson: String? = null
    /**
     * Outcome text that the background service reported when a practice ended while the UI was
     * away. It is delivered to the page before any alarm payload or navigation.
     */
    private var pendingPracticeStopOutcome: String? = null
    @Volatile private var bgPujaAllowed = true
    @Volatile private var bgStudyAllowed = true
    @Volatile private var bgLibraryAllowed = true
    /**
     * Latest practice-timer snapshot sent by the page. An empty or blank value means no timer, and
     * tryStartBackgroundPracticeServiceOnPause then does nothing. It is cleared when the service
     * reports an outcome, when a paused meditation is picked up, or when the page stops background
     * playback.
     */
    @Volatile private var activePracticeTimerJson: String = ""
    /**
     * Receives media-control commands from TtsPlaybackController. The source "library" targets the
     * library WebView's speechSynthesis object, which is the polyfill below. Any other source
     * targets the main page's global audio functions.
     */
    private val ttsBridgeDelegate = object : TtsPlaybackController.BridgeDelegate {
        override fun onRemotePauseRequested(source: String) {
            // evaluateJavascript must run on the main thread, so each command is posted there
            // whatever thread delivered it.
            runOnUiThread {
                // If the source is "library" but the library WebView was never created, the
                // condition fails and the else branch sends the command to the main page instead.
                if (source == "library" && ::libraryWebView.isInitialized) {
                    libraryWebView.evaluateJavascript(
                        "if (window.speechSynthesis && (window.speechSynthesis.speaking || window.speechSynthesis.pending)) { window.speechSynthesis.pause(); }",
                        null
                    )
                } else if (::webView.isInitialized) {
                    webView.evaluateJavascript(
                        "if (typeof window.pauseAllAudioPlayback === 'function') { window.pauseAllAudioPlayback(); }",
                        null
                    )
                }
            }
        }

        // The script resumes only when speechSynthesis reports paused. Calling resume on the
        // polyfill puts the paused utterance back at the front of its queue.
        override fun onRemoteResumeRequested(source: String) {
            runOnUiThread {
                if (source == "library" && ::libraryWebView.isInitialized) {
                    libraryWebView.evaluateJavascript(
                        "if (window.speechSynthesis && window.speechSynthesis.paused) { window.speechSynthesis.resume(); }",
                        null
                    )
                } else if (::webView.isInitialized) {
                    webView.evaluateJavascript(
                        "if (typeof window.resumeAllAudioPlayback === 'function') { window.resumeAllAudioPlayback(); }",
                        null
                    )
                }
            }
        }

        // The polyfill's cancel empties its queue, stops the native engine and fires 'end' on the
        // utterance it dropped.
        override fun onRemoteStopRequested(source: String) {
            runOnUiThread {
                if (source == "library" && ::libraryWebView.isInitialized) {
                    libraryWebView.evaluateJavascript(
                        "if (window.speechSynthesis) { window.speechSynthesis.cancel(); }",
                        null
                    )
                } else if (::webView.isInitialized) {
                    webView.evaluateJavascript(
                        "if (typeof window.stopAllAudioPlayback === 'function') { window.stopAllAudioPlayback(); }",
                        null
                    )
                }
            }
        }

        // Stops only the native engine. Neither page's playback state is changed here.
        override fun onStopNativeTtsEngineOnly() {
            tts?.stop()
        }
    }
    /**
     * Overlay WebView for the library site, created in setupLibraryWebView. It starts with no URL
     * until the page first asks to show it.
     */
    internal lateinit var libraryWebView: WebView
    /**
     * Becomes true on the first request to show the library, so the start URL is loaded only once
     * per activity. saveLibraryReadingPosition does nothing until then.
     */
    private var isLibraryUrlLoaded = false
    /**
     * Scroll target armed when the saved library URL is loaded.
     * restoreLibraryReadingPositionIfPending uses it once and then clears the URL.
     */
    @Volatile private var pendingLibraryRestoreUrl: String? = null
    @Volatile private var pendingLibraryRestoreY = 0
    @Volatile private var pendingLibraryRestoreRatio: Double = 0.0
    /**
     * Main-looper handler used both to debounce reading-position saves and to delay scroll
     * restores.
     */
    private val librarySaveHandler = Handler(Looper.getMainLooper())
    /**
     * Title of the last finished library page. It is passed as the title to TtsPlaybackController
     * whenever speech starts.
     */
    @Volatile private var lastLibraryTitle: String = ""
    /**
     * Debounced save posted by the scroll listener. It checks visibility again when it runs,
     * because the overlay may have been hidden in the meantime.
     */
    private val librarySaveRunnable = Runnable {
        if (::libraryWebView.isInitialized && libraryWebView.visibility == View.VISIBLE) {
            saveLibraryReadingPosition(libraryWebView)
        }
    }
    /**
     * At most one chooser callback is pending. It receives a value exactly once, null when nothing
     * was chosen, and is then cleared.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private val FILE_CHOOSER_REQUEST_CODE = 1001
    private val NOTIFICATION_PERMISSION_REQUEST_CODE = 1002

    /**
     * Limits the notification permission prompt to one request per activity instance, separate
     * from the persisted "notif_perm_asked" flag.
     */
    @Volatile private var notificationPermissionPromptedThisSession = false

    /**
     * Asks for POST_NOTIFICATIONS only on Android 13 and later and only while it is not granted.
     * With onlyIfNeverAsked = true, as in onCreate, the persisted flag means the request happens
     * only if it was never made before on this install. With false, as when speech or audio
     * starts, only the session flag limits it. Both flags are set before the dialog is shown, so
     * later calls return early.
     */
    private fun ensureNotificationPermissionIfNeeded(onlyIfNeverAsked: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val prefs = getSharedPreferences("quavifen_ui_prefs", Context.MODE_PRIVATE)
        val already = prefs.getBoolean("notif_perm_asked", false)
        if (onlyIfNeverAsked && already) return
        if (notificationPermissionPromptedThisSession) return
        notificationPermissionPromptedThisSession = true
        prefs.edit().putBoolean("notif_perm_asked", true).apply()
        // requestPermissions must be called on the main thread. The bridge methods that reach this
        // method run on the JavaScript bridge thread.
        runOnUiThread {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST_CODE
            )
        }
    }

    /**
     * Completion callback handed to DhammadanaLibraryStore. The typeof guard makes the call
     * harmless if the page has no handler. If the page has not loaded yet, the update is dropped
     * rather than queued.
     */
    private fun notifyDhammadanaUiUpdated() {
        runOnUiThread {
            if (isWebViewPageLoaded) {
                webView.evaluateJavascript(
                    "if (typeof window.onDhammadanaStateChanged === 'function') { window.onDhammadanaStateChanged(); }",
                    null
                )
            }
        }
    }

    /**
     * Same pattern as notifyDhammadanaUiUpdated, used for PujaPackSyncStore callbacks.
     */
    private fun notifyPujaPacksUpdated() {
        runOnUiThread {
            if (isWebViewPageLoaded) {
                webView.evaluateJavascript(
                    "if (typeof window.onPujaPacksUpdated === 'function') { window.onPujaPacksUpdated(); }",
                    null
                )
            }
        }
    }

    /**
     * The stored preference defaults to true, so the screen is kept on until the user turns it
     * off.
     */
    private fun isKeepScreenOnEnabled(): Boolean =
        getSharedPreferences("quavifen_ui_prefs", Context.MODE_PRIVATE)
            .getBoolean("keep_screen_on", true)

    /**
     * Window flags can only be changed on the main thread. This runs from onCreate, from onResume
     * (so the setting is applied again after returning) and from setKeepScreenOn, which passes the
     * new value directly.
     */
    private fun applyKeepScreenOnFlag(enabled: Boolean = isKeepScreenOnEnabled()) {
        runOnUiThread {
            if (enabled) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Maps /puja-pack-cache/<relative> to a file that PujaPackSyncStore resolves. Returning null
     * lets the next handler in shouldInterceptRequest try the request. Every file here goes
     * through serveRangedStream, and an unknown extension is served as text/html.
     */
    private fun pujaPackCacheResponse(request: WebResourceRequest): WebResourceResponse? {
        val path = request.url.path ?: return null
        if (!path.startsWith("/puja-pack-cache/")) return null
        val relative = path.removePrefix("/puja-pack-cache/")
        val file = PujaPackSyncStore.resolveCachedFile(this, relative) ?: return null
        val mime = when (file.extension.lowercase()) {
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "aac" -> "audio/aac"
            "flac" -> "audio/flac"
            "json" -> "application/json"
            "txt" -> "text/plain"
            else -> "text/html"
        }
        // The opener moves the file channel to the first requested byte. For a range starting at
        // 4096, position(4096) makes the stream begin there, and BoundedInputStream then stops it
        // at the range end.
        return serveRangedStream(request, mime, file.length()) {
            FileInputStream(file).also { input ->
                if (it > 0L) input.channel.position(it)
            }
        }
    }

    /**
     * Maps /dhammadana-cache/<relative> to a file that DhammadanaLibraryStore resolves. Only mp3
     * and m4a get range handling. Other types are streamed whole, with a utf-8 encoding given only
     * for json, and an unknown extension is sent as application/octet-stream.
     */
    private fun dhammadanaCacheResponse(request: WebResourceRequest): WebResourceResponse? {
        val path = request.url.path ?: return null
        if (!path.startsWith("/dhammadana-cache/")) return null
        val relative = path.removePrefix("/dhammadana-cache/")
        val file = DhammadanaLibraryStore.resolveCachedFile(this, relative) ?: return null
        val mime = when (file.extension.lowercase()) {
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "svg" -> "image/svg+xml"
            "json" -> "application/json"
            else -> "application/octet-stream"
        }
        if (file.extension.lowercase() in setOf("mp3", "m4a")) {
            return serveRangedStream(request, mime, file.length()) {
                FileInputStream(file).also { input ->
                    if (it > 0L) input.channel.position(it)
                }
            }
        }
        // runCatching turns a failure to open the file into null, so the request falls through to
        // the remaining handlers.
        return runCatching {
            WebResourceResponse(
                mime,
                if (file.extension.lowercase() == "json") "utf-8" else null,
                FileInputStream(file)
            )
        }.getOrNull()
    }

    /**
     * Answers a request with HTTP range semantics for a body of totalLength bytes. It returns null
     * for an empty or unknown length so that the caller falls through. Only a single range of the
     * form "bytes=a-b" is accepted; anything else in a Range header gets 416. For a 1000-byte
     * file: no header gives 200 with bytes 0–999; "bytes=-300" gives 700–999; "bytes=500-" gives
     * 500–999; "bytes=0-5000" is clamped to 0–999; "bytes=1000-", "bytes=-0" and "bytes=0-1,5-6"
     * give 416.
     */
    private fun serveRangedStream(
        request: WebResourceRequest,
        mimeType: String,
        totalLength: Long,
        openAtOffset: (Long) -> InputStream
    ): WebResourceResponse? {
        if (totalLength <= 0L) return null
        // The Range header is matched without regard to case, because the header map keys are not
        // normalised.
        val rangeHeader = request.requestHeaders.entries
            .firstOrNull { it.key.equals("Range", ignoreCase = true) }
            ?.value
            ?.trim()
        // Both numbers are optional. "bytes=-" matches with both groups empty and then takes the
        // suffix branch with length 0, which gives 416.
        val match = rangeHeader?.let {
            Regex("""^bytes=(\d*)-(\d*)$""").matchEntire(it)
        }
        if (rangeHeader != null && match == null) {
            return WebResourceResponse(
                mimeType,
                null,
                416,
                "Range Not Satisfiable",
                mapOf(
                    "Accept-Ranges" to "bytes",
                    "Content-Range" to "bytes */$totalLength",
                    "Content-Length" to "0"
                ),
                ByteArrayInputStream(ByteArray(0))
            )
        }
        // Without a Range header the whole body is served. The match is still null, which later
        // selects a 200 response rather than 206.
        val parsedRange = if (match == null) {
            0L to totalLength - 1L
        } else {
            val groups = match.groupValues
            when {
                groups[1].isEmpty() -> {
                    // A suffix range asks for the last N bytes. A suffix longer than the file is
                    // clamped to the start: "bytes=-5000" on a 1000-byte file gives 0–999.
                    val suffixLength = groups[2].toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                    if (suffixLength == 0L) {
                        return WebResourceResponse(
                            mimeType,
                            null,
                            416,
                            "Range Not Satisfiable",
                            mapOf(
                                "Accept-Ranges" to "bytes",
                                "Content-Range" to "bytes */$totalLength",
                                "Content-Length" to "0"
                            ),
                            ByteArrayInputStream(ByteArray(0))
                        )
                    }
                    (totalLength - suffixLength).coerceAtLeast(0L) to totalLength - 1L
                }
                else -> {
                    // The start group is non-empty on this branch. toLongOrNull returns null only
                    // when the digits overflow a Long, and the start then falls back to 0.
                    val start = groups[1].toLongOrNull() ?: 0L
                    // An open end means the last byte. An end past the file is clamped, so only
                    // the start can make the range unsatisfiable.
                    val end = (groups[2].toLongOrNull() ?: (totalLength - 1L))
                        .coerceAtMost(totalLength - 1L)
                    start to end
                }
            }
        }
        val start = parsedRange.first
        val end = parsedRange.second
        // This covers a start at or past the end of the file, such as "bytes=1000-" on 1000 bytes,
        // and an end before the start, such as "bytes=50-10".
        if (start >= totalLength || end < start) {
            return WebResourceResponse(
                mimeType,
                null,
                416,
                "Range Not Satisfiable",
                mapOf(
                    "Accept-Ranges" to "bytes",
                    "Content-Range" to "bytes */$totalLength",
                    "Content-Length" to "0"
                ),
                ByteArrayInputStream(ByteArray(0))
            )
        }
        // The byte count is inclusive: a range of 700–999 gives 300.
        val responseLength = end - start + 1L
        // A HEAD request gets the full headers but an empty body, and openAtOffset is never
        // called, so no file or asset stream is opened. audioAssetResponse relies on this to know
        // when it must close its descriptor.
        val inputStream = if (request.method.equals("HEAD", ignoreCase = true)) {
            ByteArrayInputStream(ByteArray(0))
        } else {
            // The opened stream runs to the end of the file, and the wrapper cuts it off after
            // responseLength bytes.
            BoundedInputStream(openAtOffset(start), responseLength)
        }
        // Content-Length always equals the range length. The ETag is built from the total length
        // alone. Cache-Control allows the response to be reused for 86400 seconds, which is one
        // day.
        val headers = linkedMapOf(
            "Accept-Ranges" to "bytes",
            "Content-Length" to responseLength.toString(),
            "ETag" to "\"$totalLength\"",
            "Cache-Control" to "public, max-age=86400"
        )
        // A 206 with Content-Range is sent only when the request carried a valid Range header.
        // Without one, the same full-length body is sent as 200.
        return if (match != null) {
            headers["Content-Range"] = "bytes $start-$end/$totalLength"
            WebResourceResponse(mimeType, null, 206, "Partial Content", headers, inputStream)
        } else {
            WebResourceResponse(mimeType, null, 200, "OK", headers, inputStream)
        }
    }

    /**
     * Serves bundled audio under /assets/data/audio/ with range support, so the page can seek. A
     * path with a ".." segment or an extension not listed below returns null, and
     * WebViewAssetLoader then handles it normally. openFd throws for assets stored compressed, and
     * the catch turns that, like any other failure, into null.
     */
    private fun audioAssetResponse(request: WebResourceRequest): WebResourceResponse? {
        val path = request.url.path ?: return null
        if (!path.startsWith("/assets/data/audio/")) return null
        val assetPath = path.removePrefix("/assets/")
        if (assetPath.split('/').any { it == ".." }) return null
        val mime = when (assetPath.substringAfterLast('.', "").lowercase()) {
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "aac" -> "audio/aac"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            else -> return null
        }
        return try {
            // The descriptor gives the asset's exact length, which serveRangedStream needs for
            // Content-Length and Content-Range.
            val descriptor = assets.openFd(assetPath)
            val length = descriptor.length
            if (length <= 0L) {
                descriptor.close()
                return null
            }
            // Called at most once, only for a GET with a satisfiable range. It prefers the file
            // copy from AudioAssetCache, which can seek by positioning the channel, and then
            // closes the unused descriptor. Otherwise it streams from the descriptor and skips
            // forward to the offset.
            fun openAudioAtOffset(offset: Long): InputStream {
                val cached = AudioAssetCache.ensureCachedAsset(this, assetPath, length)
                if (cached != null) {
                    descriptor.close()
                    return FileInputStream(cached).also { input ->
                        if (offset > 0L) input.channel.position(offset)
                    }
                }
                return descriptor.createInputStream().also { stream ->
                    skipFully(stream, offset)
                }
            }
            // When the opener was never called (a null result, a 416 or a HEAD request), nobody
            // else closes the descriptor, so it is closed here. In the other cases the returned
            // stream owns it, or the opener has already closed it.
            serveRangedStream(request, mime, length, ::openAudioAtOffset).also { response ->
                if (response == null || response.statusCode == 416 ||
                    request.method.equals("HEAD", ignoreCase = true)
                ) {
                    descriptor.close()
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("QuavifenAudio", "Audio asset range response unavailable for $assetPath: ${e.message}")
            null
        }
    }

    /**
     * InputStream.skip may skip fewer bytes than asked, or none. When it returns 0, one byte is
     * read to tell a stalled skip from the end of the stream, and the method stops at the end. For
     * example, skipping 10000 bytes might take skips of 4096, 4096 and 1808.
     */
    private fun skipFully(stream: InputStream, byteCount: Long) {
        var remaining = byteCount
        while (remaining > 0L) {
            val skipped = stream.skip(remaining)
            when {
                skipped > 0L -> remaining -= skipped
                stream.read() != -1 -> remaining--
                else -> return
            }
        }
    }

    /**
     * Limits a stream to a fixed number of bytes, so that a ranged response ends at its end
     * offset. Once remaining reaches 0 it reports -1 without reading from upstream.
     */
    private class BoundedInputStream(
        private val upstream: InputStream,
        private var remaining: Long
    ) : InputStream() {
        override fun read(): Int {
            if (remaining <= 0L) return -1
            val value = upstream.read()
            if (value >= 0) remaining--
            return value
        }

        /**
         * Each read is capped at the bytes still allowed. The count is subtracted only when
         * positive, and an upstream -1 is passed through unchanged.
         */
        override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
            if (remaining <= 0L) return -1
            val readLimit = min(length.toLong(), remaining).toInt()
            val count = upstream.read(bytes, offset, readLimit)
            if (count > 0) remaining -= count
            return count
        }

        /**
         * Closing is passed on, so the file or asset stream is released when the WebView is done
         * with the body.
         */
        override fun close() {
            upstream.close()
        }
    }

    /**
     * Completes the file chooser started in onShowFileChooser. A single data URI takes precedence
     * over clipData, which carries multiple picks. A cancel, or a result with neither, sends null.
     * The callback is cleared after use so the next chooser starts fresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback == null) return
            var results: Array<Uri>? = null
            if (resultCode == RESULT_OK && data != null) {
                val dataUri = data.data
                if (dataUri != null) {
                    results = arrayOf(dataUri)
                } else if (data.clipData != null) {
                    val count = data.clipData!!.itemCount
                    val list = mutableListOf<Uri>()
                    for (i in 0 until count) {
                        list.add(data.clipData!!.getItemAt(i).uri)
                    }
                    results = list.toTypedArray()
                }
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    /**
     * Initialisation order matters. TTS and the playback delegate are set up before any page can
     * call speakText. The launch intent is parsed into the pending fields before the page loads,
     * and onPageFinished delivers them. The alarm is rescheduled on every create. The main WebView
     * is then configured, and the library WebView and periodic syncs are started last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        applyKeepScreenOnFlag()
        TtsPlaybackController.attachDelegate(this, ttsBridgeDelegate)

        initNativeTts()
        ensureNotificationPermissionIfNeeded(onlyIfNeverAsked = true)
        checkIntentForNavigation(intent)

        // Register background morning alarm
        val savedConfig = AlarmConfigStore.load(this)
        // Rescheduling happens only when at least one schedule is enabled in the stored
        // configuration.
        if (savedConfig.hasAnyScheduleEnabled()) {
            MorningAlarmScheduler.scheduleNext(this, savedConfig)
        }

        // Enable WebView remote debugging
        WebView.setWebContentsDebuggingEnabled(true)

        webView = findViewById(R.id.main_webview)
        // Together with LOAD_NO_CACHE below, this makes the bundled UI load fresh from the assets
        // on each launch instead of from the HTTP cache.
        webView.clearCache(true)
        
        // Serve bundled assets under /assets/ on the virtual asset domain
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            // Turning off the user-gesture requirement lets page script start audio without a tap,
            // for example after handleMorningAlarmTrigger has been called from native code.
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        // WebChromeClient to log console logs
        webView.webChromeClient = object : WebChromeClient() {
            // Page console output goes to logcat with its level, source and line. The super call
            // keeps the default handling.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    android.util.Log.d("QuavifenJS", "[${it.messageLevel()}] ${it.message()} (${it.sourceId()}:${it.lineNumber()})")
                }
                return super.onConsoleMessage(consoleMessage)
            }

            // Only one chooser callback can be pending, so an older one is answered with null
            // first. When the page supplies no chooser parameters, a generic GET_CONTENT intent
            // for any type is used. If the activity cannot be started, the callback is dropped and
            // false is returned, telling the WebView that no chooser was shown.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                val thisCallback = this@MainActivity.filePathCallback
                thisCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                var intent: Intent? = fileChooserParams?.createIntent()
                if (intent == null) {
                    intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                }
                try {
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
                    return true
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null
                    return false
                }
            }
        }

        // WebViewClient serves cached files, audio assets and bundled assets
        webView.webViewClient = object : WebViewClient() {
            // Handlers are tried in order: library cache, puja-pack cache, bundled audio with
            // ranges, then the generic asset loader. Each returns null for paths that are not its
            // own, and a final null lets the WebView load the URL itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                return dhammadanaCacheResponse(request)
                    ?: pujaPackCacheResponse(request)
                    ?: audioAssetResponse(request)
                    ?: assetLoader.shouldInterceptRequest(request.url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                android.util.Log.e("QuavifenJS", "Resource Error: ${request?.url} -> ${error?.description}")
            }

            // This runs after every page load. The service snapshot is merged into the pending
            // payload before the flush, so a session still running in the background is handed
            // back to the freshly loaded page.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isWebViewPageLoaded = true
                android.util.Log.i("QuavifenJS", "Page finished loading: $url")
                syncActiveBackgroundServiceToPending()
                executePendingNavigation()
            }
        }

        // Inject native Android bridge into WebView
        webView.addJavascriptInterface(AndroidBridge(this), "AndroidBridge")

        // Load index.html from the virtual asset domain
        webView.loadUrl("https://appassets.androidplatform.net/assets/ui/index.html")

        setupLibraryWebView()

        // Both stores report changes through the notify helpers, which forward to the page only
        // after it has loaded. onDestroy stops both syncs.
        DhammadanaLibraryStore.startPeriodicSync(this) { notifyDhammadanaUiUpdated() }
        PujaPackSyncStore.startPeriodicSync(this) { notifyPujaPacksUpdated() }
    }

    /**
     * uiInForeground is shared through the companion object. The permission checklist is refreshed
     * on every resume, so changes made in the settings screens opened by the bridge appear when
     * the activity returns.
     */
    override fun onResume() {
        super.onResume()
        uiInForeground = true
        applyKeepScreenOnFlag()
        if (isWebViewPageLoaded) {
            syncActiveBackgroundServiceToPending()
            executePendingNavigation()
            webView.evaluateJavascript(
                "if (window.refreshAlarmPermissionChecklist) { window.refreshAlarmPermissionChecklist(); }",
                null
            )
        }
    }

    /**
     * The library reading position is saved first. Library speech is then stopped only when the
     * page has disallowed background library playback and the pause is neither a finish nor a
     * configuration change. The practice timer handoff runs before super.onPause.
     */
    override fun onPause() {
        uiInForeground = false
        if (::libraryWebView.isInitialized && libraryWebView.visibility == View.VISIBLE) {
            saveLibraryReadingPosition(libraryWebView)
        }
        if (::libraryWebView.isInitialized && libraryWebView.visibility == View.VISIBLE &&
            !bgLibraryAllowed && !isFinishing && !isChangingConfigurations
        ) {
            libraryWebView.evaluateJavascript(
                "if (window.speechSynthesis && window.speechSynthesis.speaking) { window.speechSynthesis.cancel(); }",
                null
            )
            tts?.stop()
            TtsPlaybackController.markStopped()
        }
        tryStartBackgroundPracticeServiceOnPause()
        super.onPause()
    }

    /** Hands a running practice timer over to the background service when the activity is paused. */
    private fun tryStartBackgroundPracticeServiceOnPause() {
        // The handoff is skipped when there is no timer, when the activity is finishing or being
        // recreated, or when the service already holds a session (a non-null snapshot).
        val raw = activePracticeTimerJson
        if (raw.isBlank()) return
        if (isFinishing || isChangingConfigurations) return
        if (MorningAlarmService.getSnapshot() != null) return

        try {
            val json = JSONObject(raw)
            val type = json.optString("type", "")
            // A missing updatedAtMs counts as now, which makes the gap 0. A snapshot taken 5300 ms
            // ago gives a gap of 5 s. Clock changes that would make the gap negative are floored
            // at 0.
            val updatedAtMs = json.optLong("updatedAtMs", System.currentTimeMillis())
            val elapsedRealSec = ((System.currentTimeMillis() - updatedAtMs) / 1000L).toInt().coerceAtLeast(0)
            when (type) {
                "sitting" -> {
                    val medMode = json.optString("medMode", "free")
                    val medMinutes = json.optInt("medMinutes", 60)
                    val bellMode = json.optString("bellMode", "clock")
                    val snapshotElapsedSec = json.optInt("elapsedSec", 0).coerceAtLeast(0)
                    val snapshotRemainingSec = json.optInt("remainingSec", 0).coerceAtLeast(0)
                    // Both values are moved forward by the time since the snapshot. With
                    // elapsedSec 120, a countdown remainingSec of 600 and a 5 s gap, the service
                    // receives elapsed 125 and remaining 595. A countdown never goes below 1 s,
                    // and free mode always sends a remaining of 0.
                    val wallElapsedSec = snapshotElapsedSec + elapsedRealSec
                    val remainingSec = if (medMode == "countdown") {
                        (snapshotRemainingSec - elapsedRealSec).coerceAtLeast(1)
                    } else {
                        0
                    }
                    val svc = MorningAlarmService.handoffMeditationIntent(
                        this,
                        medMode = medMode,
                        medMinutes = medMinutes,
                        bellMode = bellMode,
                        elapsedSec = wallElapsedSec,
                        remainingSec = remainingSec
                    )
                    ContextCompat.startForegroundService(this, svc)
                }
                "daily_sati" -> {
                    val satiMode = json.optString("satiMode", "walk")
                    val satiLevel = json.optString("satiLevel", "normal")
                    // The step index is clamped to 0–4. The remaining time is floored at 1 both
                    // before and after the gap is subtracted, so a snapshot of 60 s with a 70 s
                    // gap gives 1.
                    val stepIdx = json.optInt("stepIdx", 0).coerceIn(0, 4)
                    val snapshotRem = json.optInt("remainingSec", 60).coerceAtLeast(1)
                    val remSec = (snapshotRem - elapsedRealSec).coerceAtLeast(1)
                    val cueIdx = json.optInt("cueIdx", 0).coerceAtLeast(0)
                    val svc = MorningAlarmService.handoffDailySatiIntent(
                        this,
                        satiMode = satiMode,
                        satiLevel = satiLevel,
                        stepIdx = stepIdx,
                        remainingSec = remSec,
                        cueIdx = cueIdx
                    )
                    ContextCompat.startForegroundService(this, svc)
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("MorningAlarm", "Pause timer handoff skipped: ${e.message}")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The checklist is refreshed after the notification dialog closes, but only once the page
        // has loaded.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE && isWebViewPageLoaded) {
            webView.evaluateJavascript(
                "if (window.refreshAlarmPermissionChecklist) { window.refreshAlarmPermissionChecklist(); }",
                null
            )
        }
    }

    /**
     * setIntent makes getIntent return the new intent. The alarm is rescheduled as in onCreate. If
     * the page has already loaded, the pending items are delivered at once; otherwise
     * onPageFinished will deliver them.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        checkIntentForNavigation(intent)
        val cfg = AlarmConfigStore.load(this)
        if (cfg.hasAnyScheduleEnabled()) {
            MorningAlarmScheduler.scheduleNext(this, cfg)
        }
        if (isWebViewPageLoaded) {
            executePendingNavigation()
        }
    }

    /**
     * Builds the payload for window.handleMorningAlarmTrigger. The default hour and minute depend
     * on the stage: "puja" uses the puja time, "meditation" the meditation time, and any other
     * stage the main alarm time. The pre-reminder minutes come from the meditation setting only
     * for "meditation_pre". Snapshot overrides replace the saved meditation mode, length and bell
     * mode. Sati progress keys are written only when the step index or remaining seconds is above
     * 0, so a fresh start at step 0 with 0 s omits them.
     */
    private fun buildAlarmPayloadJsonObject(
        stage: String,
        saved: MorningAlarmConfig,
        autoMorningPuja: Boolean = saved.autoMorningPuja,
        autoMeditation: Boolean = saved.autoMeditationAfterPuja,
        hour: Int = when (stage) {
            "puja" -> saved.pujaHour
            "meditation" -> saved.meditationHour
            else -> saved.hour
        },
        minute: Int = when (stage) {
            "puja" -> saved.pujaMinute
            "meditation" -> saved.meditationMinute
            else -> saved.minute
        },
        preReminderMinutes: Int = when (stage) {
            "meditation_pre" -> saved.meditationPreReminderMinutes
            else -> saved.pujaPreReminderMinutes
        },
        fromService: Boolean = false,
        resumePos: Int = 0,
        medElapsed: Int = 0,
        medRemaining: Int = 0,
        medModeOverride: String? = null,
        medMinutesOverride: Int? = null,
        bellModeOverride: String? = null,
        medPaused: Boolean = false
        ,
        satiMode: String? = null,
        satiLevel: String? = null,
        satiStepIdx: Int = 0,
        satiRemainingSec: Int = 0,
        satiCueIdx: Int = 0
    ): String {
        val payloadObj = JSONObject().apply {
            put("stage", stage)
            put("autoMorningPuja", autoMorningPuja)
            put("autoMeditationAfterPuja", autoMeditation)
            put("hour", hour)
            put("minute", minute)
            put("pujaScheduleEnabled", saved.pujaScheduleEnabled)
            put("pujaHour", saved.pujaHour)
            put("pujaMinute", saved.pujaMinute)
            put("meditationScheduleEnabled", saved.meditationScheduleEnabled)
            put("meditationHour", saved.meditationHour)
            put("meditationMinute", saved.meditationMinute)
            put("pujaVariant", saved.pujaVariant)
            put("meditationMode", medModeOverride ?: saved.meditationMode)
            put("meditationMinutes", medMinutesOverride ?: saved.meditationMinutes)
            put("meditationBellMode", bellModeOverride ?: saved.meditationBellMode)
            put("meditationPaused", medPaused)
            put("pujaPreReminderEnabled", saved.pujaPreReminderEnabled)
            put("pujaPreReminderMinutes", saved.pujaPreReminderMinutes)
            put("meditationPreReminderEnabled", saved.meditationPreReminderEnabled)
            put("meditationPreReminderMinutes", saved.meditationPreReminderMinutes)
            put("preReminderMinutes", preReminderMinutes)
            put("fromBackgroundService", fromService)
            put("resumePositionSec", resumePos)
            put("meditationElapsedSec", medElapsed)
            put("meditationRemainingSec", medRemaining)
            if (satiMode != null) put("satiMode", satiMode)
            if (satiLevel != null) put("satiLevel", satiLevel)
            if (satiStepIdx > 0 || satiRemainingSec > 0) {
                put("satiStepIdx", satiStepIdx)
                put("satiRemainingSec", satiRemainingSec)
                put("satiCueIdx", satiCueIdx)
            }
        }
        return payloadObj.toString()
    }

    /**
     * With no service session, a stored outcome is taken once; if non-empty, it clears the timer
     * and is queued for the page. With a session, any leftover outcome is discarded. For the puja,
     * meditation and daily_sati stages, a payload with fromBackgroundService true is built from
     * the snapshot so that the page resumes where the service is, and the active alert is
     * dismissed.
     */
    private fun syncActiveBackgroundServiceToPending() {
        val snapshot = MorningAlarmService.getSnapshot()
        if (snapshot == null) {
            val outcome = MorningAlarmService.consumeBackgroundPracticeOutcome()
            if (!outcome.isNullOrEmpty()) {
                activePracticeTimerJson = ""
                pendingPracticeStopOutcome = outcome
            }
            return
        }
        MorningAlarmService.consumeBackgroundPracticeOutcome()
        if (snapshot.stage == "puja" || snapshot.stage == "meditation" || snapshot.stage == "daily_sati") {
            // A payload already queued, for example from an alarm intent, takes precedence. Only
            // the alert is dismissed.
            if (pendingAlarmPayloadJson != null) {
                MorningAlarmScheduler.dismissActiveAlert(this)
                return
            }
            // Clearing the timer for a paused meditation makes
            // tryStartBackgroundPracticeServiceOnPause return early on the next pause.
            if (snapshot.stage == "meditation" && snapshot.isPaused) {
                activePracticeTimerJson = ""
            }
            MorningAlarmScheduler.dismissActiveAlert(this)
            val savedConfig = AlarmConfigStore.load(this)
            pendingAlarmPayloadJson = buildAlarmPayloadJsonObject(
                stage = snapshot.stage,
                saved = savedConfig,
                fromService = true,
                resumePos = snapshot.pujaPositionSec,
                medElapsed = snapshot.meditationElapsedSec,
                medRemaining = snapshot.meditationRemainingSec,
                medModeOverride = snapshot.meditationMode,
                medMinutesOverride = snapshot.meditationMinutes,
                bellModeOverride = snapshot.meditationBellMode,
                medPaused = snapshot.isPaused,
                satiMode = snapshot.satiMode,
                satiLevel = snapshot.satiLevel,
                satiStepIdx = snapshot.satiStepIdx,
                satiRemainingSec = snapshot.satiRemainingSec,
                satiCueIdx = snapshot.satiCueIdx
            )
        }
    }

    /**
     * Delivers the pending items in a fixed order: stop outcome, alarm payload, then page
     * navigation. Each field is cleared before its script runs, so it is delivered once.
     */
    private fun executePendingNavigation() {
        pendingPracticeStopOutcome?.takeIf { it.isNotEmpty() }?.let { outcome ->
            pendingPracticeStopOutcome = null
            // The outcome goes inside a single-quoted script literal, so single quotes are removed
            // from it first.
            val sanitized = outcome.replace("'", "")
            webView.evaluateJavascript(
                "if (window.syncPracticeStoppedFromNative) { window.syncPracticeStoppedFromNative('$sanitized'); }",
                null
            )
        }
        pendingAlarmPayloadJson?.let { payload ->
            pendingAlarmPayloadJson = null
            // The payload is JSONObject output, so it is inserted as an object literal rather than
            // as a string.
            val js = "if (window.handleMorningAlarmTrigger) { window.handleMorningAlarmTrigger($payload); }"
            webView.evaluateJavascript(js, null)
        }
        val page = pendingNavigation ?: return
        val sub = pendingSubNavigation
        pendingNavigation = null
        pendingSubNavigation = null

        // Intent extras are quoted as JS string literals before being put into the script
        val pageJs = JSONObject.quote(page)
        val subJs = JSONObject.quote(sub.orEmpty())
        // A non-empty sub-target only has an effect for page-reader with "puja", where the script
        // also clicks the puja tab. Any other sub-target just navigates to the page.
        val jsRunnable = if (sub != null && sub.isNotEmpty()) {
            """
            (function() {
                if (window.navigateToPage) {
                    window.navigateToPage($pageJs);
                    if ($pageJs === 'page-reader' && $subJs === 'puja') {
                        var pujaTab = document.getElementById('tabSwitchReaderPuja');
                        if (pujaTab) pujaTab.click();
                    }
                }
            })();
            """.trimIndent()
        } else {
            "if (window.navigateToPage) { window.navigateToPage($pageJs); }"
        }
        webView.evaluateJavascript(jsRunnable, null)
    }

    /**
     * Alarm extras fall back to the live service snapshot and then to fixed defaults. With no
     * stage anywhere, the stage is "wake". The alarm_triggered flag is removed from this Intent
     * object, so a later check of the same object builds no second payload. Navigation extras are
     * read separately, so one intent can queue both an alarm payload and a page target.
     */
    private fun checkIntentForNavigation(intent: Intent) {
        if (intent.getBooleanExtra("alarm_triggered", false)) {
            val activeSnapshot = MorningAlarmService.getSnapshot()
            val stage = intent.getStringExtra("alarm_stage") ?: activeSnapshot?.stage ?: "wake"
            val resumePos = intent.getIntExtra(
                "service_position_sec",
                activeSnapshot?.pujaPositionSec ?: 0
            )
            val medElapsed = intent.getIntExtra(
                "service_meditation_elapsed_sec",
                activeSnapshot?.meditationElapsedSec ?: 0
            )
            val medRemaining = intent.getIntExtra(
                "service_meditation_remaining_sec",
                activeSnapshot?.meditationRemainingSec ?: 0
            )
            val fromBackgroundService = intent.getBooleanExtra("from_background_service", false)

            intent.removeExtra("alarm_triggered")
            // An intent that came from the background service dismisses the active alert, because
            // the UI is now taking over the session.
            if (fromBackgroundService) {
                MorningAlarmScheduler.dismissActiveAlert(this)
            }

            val savedConfig = AlarmConfigStore.load(this)
            pendingAlarmPayloadJson = buildAlarmPayloadJsonObject(
                stage = stage,
                saved = savedConfig,
                autoMorningPuja = intent.getBooleanExtra("auto_morning_puja", savedConfig.autoMorningPuja),
                autoMeditation = intent.getBooleanExtra("auto_meditation", savedConfig.autoMeditationAfterPuja),
                hour = intent.getIntExtra("alarm_hour", savedConfig.hour),
                minute = intent.getIntExtra("alarm_minute", savedConfig.minute),
                preReminderMinutes = intent.getIntExtra("pre_reminder_minutes", when (stage) {
                    "meditation_pre" -> savedConfig.meditationPreReminderMinutes
                    else -> savedConfig.pujaPreReminderMinutes
                }),
                fromService = fromBackgroundService,
                resumePos = resumePos,
                medElapsed = medElapsed,
                medRemaining = medRemaining,
                medModeOverride = activeSnapshot?.meditationMode,
                medMinutesOverride = activeSnapshot?.meditationMinutes,
                bellModeOverride = activeSnapshot?.meditationBellMode,
                medPaused = activeSnapshot?.isPaused ?: false,
                satiMode = activeSnapshot?.satiMode,
                satiLevel = activeSnapshot?.satiLevel,
                satiStepIdx = activeSnapshot?.satiStepIdx ?: 0,
                satiRemainingSec = activeSnapshot?.satiRemainingSec ?: 0,
                satiCueIdx = activeSnapshot?.satiCueIdx ?: 0
            )
        }

        val nav = intent.getStringExtra("navigate_to")
        if (!nav.isNullOrEmpty()) {
            pendingNavigation = nav
            pendingSubNavigation = intent.getStringExtra("navigate_sub")
        }
    }

    /**
     * The engine is created in initNativeTts. isTtsReady becomes true only after initialisation
     * succeeds.
     */
    private var tts: TextToSpeech? = null
    private var isTtsReady = false

    /**
     * Initialisation is asynchronous. The callback configures the Korean voice through
     * TtsVoiceSupport with rate 0.88, pitch 0.95 and media usage, and only then sets isTtsReady.
     * If initialisation fails, tts stays non-null but is never marked ready, so speak calls fail
     * and speakText returns false.
     */
    private fun initNativeTts() {
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.let { engine ->
                    val langResult = TtsVoiceSupport.configureKoreanTts(
                        engine,
                        speechRate = 0.88f,
                        pitch = 0.95f,
                        usage = AudioAttributes.USAGE_MEDIA,
                        tag = "QuavifenTTS"
                    )
                    isTtsReady = true
                    android.util.Log.i("QuavifenTTS", "Native TTS initialized successfully: langResult=$langResult")
                    
                    // Speech progress goes to the page, the library WebView and the media controls
                    engine.setOnUtteranceProgressListener(NativeTtsProgressListener(this))
                }
            } else {
                android.util.Log.e("QuavifenTTS", "Failed to initialize Native TextToSpeech: status=$status")
            }
        }
    }

    /**
     * Only keys that PracticeRuntimeConstants accepts as puja book keys map to a file, at
     * filesDir/audio-sync/<key>.json. For any other key this returns null, and both the load and
     * save bridge methods then report failure.
     */
    private fun audioSyncRecordFile(bookKey: String): File? {
        if (!PracticeRuntimeConstants.get(this).isPujaBookKey(bookKey)) {
            return null
        }
        val syncDir = File(filesDir, "audio-sync")
        return File(syncDir, "$bookKey.json")
    }

    /**
     * Script that replaces window.speechSynthesis in the library page with a queue that speaks
     * through the native engine. Each utterance gets an id "lib_tts_N" and is sent to
     * AndroidBridge.speakText. Native progress returns through window.__onLibraryTtsEvent, which
     * ignores ids other than the current one. A window flag makes repeated injections do nothing.
     * If speakText returns false, 'error' is fired and the next utterance is tried.
     */
    private fun buildLibrarySpeechSynthesisPolyfillJs(): String {
        // Pausing stops the native engine and keeps the current utterance. Resuming puts it back
        // at the front of the queue, so it is spoken again from its beginning, not from where it
        // stopped.
        return """
(function() {
  if (window.__quavifenSpeechPolyfilled) return;
  window.__quavifenSpeechPolyfilled = true;
  const queue = [];
  let currentUtterance = null;
  let pausedUtterance = null;
  let seq = 1;
  function fire(u, type) {
    if (!u) return;
    const fn = u['on' + type];
    if (typeof fn === 'function') {
      try { fn.call(u, { type: type, utterance: u }); } catch (_) {}
    }
    if (u._listeners && Array.isArray(u._listeners[type])) {
      u._listeners[type].slice().forEach(function(cb) {
        try { cb.call(u, { type: type, utterance: u }); } catch (_) {}
      });
    }
  }
  window.SpeechSynthesisUtterance = window.SpeechSynthesisUtterance || function(text) {
    this.text = text == null ? '' : String(text);
    this.lang = 'ko-KR';
    this.rate = 1;
    this.pitch = 1;
    this.volume = 1;
    this.voice = null;
    this.onstart = null;
    this.onend = null;
    this.onerror = null;
    this.onpause = null;
    this.onresume = null;
    this._listeners = {};
    this.addEventListener = function(t, cb) {
      if (!this._listeners[t]) this._listeners[t] = [];
      this._listeners[t].push(cb);
    };
    this.removeEventListener = function(t, cb) {
      if (!this._listeners[t]) return;
      this._listeners[t] = this._listeners[t].filter(function(x) { return x !== cb; });
    };
  };
  const synth = {
    speaking: false,
    pending: false,
    paused: false,
    _voices: [{ name: 'Korean (Android TTS)', lang: 'ko-KR', default: true, localService: true, voiceURI: 'android-ko-kr' }],
    _listeners: {},
    getVoices: function() { return this._voices; },
    addEventListener: function(t, cb) {
      if (!this._listeners[t]) this._listeners[t] = [];
      this._listeners[t].push(cb);
    },
    removeEventListener: function(t, cb) {
      if (!this._listeners[t]) return;
      this._listeners[t] = this._listeners[t].filter(function(x) { return x !== cb; });
    },
    _pump: function() {
      if (this.paused) {
        this.pending = queue.length > 0;
        return;
      }
      if (currentUtterance || queue.length === 0) {
        this.pending = queue.length > 0;
        if (!currentUtterance && queue.length === 0 && window.AndroidBridge && window.AndroidBridge.notifyTtsStopped) {
          window.AndroidBridge.notifyTtsStopped();
        }
        return;
      }
      const next = queue.shift();
      this.pending = queue.length > 0;
      currentUtterance = next;
      this.speaking = true;
      this.paused = false;
      const uid = 'lib_tts_' + (seq++);
      next._uid = uid;
      const rate = Number(next.rate) || 1;
      const pitch = Number(next.pitch) || 1;
      const ok = window.AndroidBridge && window.AndroidBridge.speakText
        ? window.AndroidBridge.speakText(next.text || '', uid, rate, pitch)
        : false;
      if (!ok) {
        currentUtterance = null;
        this.speaking = false;
        fire(next, 'error');
        this._pump();
      }
    },
    speak: function(u) {
      if (!u) return;
      if (this.paused) {
        this.paused = false;
        pausedUtterance = null;
      }
      queue.push(u);
      this.pending = true;
      this._pump();
    },
    cancel: function() {
      queue.length = 0;
      const prev = currentUtterance || pausedUtterance;
      currentUtterance = null;
      pausedUtterance = null;
      this.speaking = false;
      this.pending = false;
      this.paused = false;
      if (window.AndroidBridge && window.AndroidBridge.notifyTtsStopped) {
        window.AndroidBridge.notifyTtsStopped();
      }
      if (window.AndroidBridge && window.AndroidBridge.stopTts) {
        window.AndroidBridge.stopTts();
      }
      if (prev) fire(prev, 'end');
    },
    pause: function() {
      if (!this.speaking && !this.paused && queue.length === 0) return;
      this.paused = true;
      this.speaking = false;
      if (currentUtterance) {
        pausedUtterance = currentUtterance;
        currentUtterance = null;
        fire(pausedUtterance, 'pause');
      }
      if (window.AndroidBridge && window.AndroidBridge.notifyTtsPaused) {
        window.AndroidBridge.notifyTtsPaused();
      }
      if (window.AndroidBridge && window.AndroidBridge.stopTts) window.AndroidBridge.stopTts();
    },
    resume: function() {
      if (!this.paused) return;
      this.paused = false;
      if (pausedUtterance) {
        const u = pausedUtterance;
        pausedUtterance = null;
        queue.unshift(u);
        fire(u, 'resume');
      }
      this._pump();
    }
  };
  window.__onLibraryTtsEvent = function(type, uid) {
    if (!currentUtterance || currentUtterance._uid !== uid) return;
    const u = currentUtterance;
    if (type === 'start') {
      fire(u, 'start');
      return;
    }
    currentUtterance = null;
    synth.speaking = false;
    fire(u, type === 'error' ? 'error' : 'end');
    synth._pump();
  };
  try {
    Object.defineProperty(window, 'speechSynthesis', { value: synth, configurable: true });
  } catch (_) {
    window.speechSynthesis = synth;
  }
})();
        """.trimIndent()
    }

    /**
     * Runs the polyfill script. Because the script guards itself, this can be called on both
     * commit and finish of every page without installing it twice.
     */
    private fun injectLibrarySpeechSynthesisPolyfill(view: WebView?) {
        if (view == null) return
        view.evaluateJavascript(buildLibrarySpeechSynthesisPolyfillJs(), null)
    }

    /**
     * Accepts only https URLs whose lowercased host is the library host or one of its subdomains.
     * Unparsable URLs, a missing host and other schemes all give false.
     */
    private fun isLibraryUrl(url: String?): Boolean {
        val uri = url?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: return false
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            (host == "dhammadana.kr" || host.endsWith(".dhammadana.kr"))
    }

    /**
     * Works asynchronously. Page script measures scrollY and the ratio y / max(1, scrollHeight -
     * innerHeight), rounded to four places: y 1500 with a scroll range of 3000 gives 0.5. Only
     * library URLs are stored. The stored values are the URL, y floored at 0 and the ratio clamped
     * to 0–1.
     */
    private fun saveLibraryReadingPosition(view: WebView?) {
        if (view == null || !isLibraryUrlLoaded) return
        val js = """
(function() {
  try {
    var maxS = Math.max(1, (document.documentElement.scrollHeight || document.body.scrollHeight || 1) - window.innerHeight);
    var y = Math.round(window.scrollY || window.pageYOffset || 0);
    return JSON.stringify({ url: location.href, y: y, ratio: Number((y / maxS).toFixed(4)) });
  } catch (e) { return ''; }
})();
        """.trimIndent()
        view.evaluateJavascript(js) { raw ->
            val text = raw?.trim()?.removeSurrounding("\"")?.replace("\\\"", "\"")?.replace("\\\\", "\\") ?: ""
            if (!text.startsWith("{")) return@evaluateJavascript
            try {
                val json = JSONObject(text)
                val url = json.optString("url", "")
                if (!isLibraryUrl(url)) return@evaluateJavascript
                val y = json.optInt("y", 0).coerceAtLeast(0)
                val ratio = json.optDouble("ratio", 0.0).coerceIn(0.0, 1.0)
                getSharedPreferences("quavifen_ui_prefs", Context.MODE_PRIVATE).edit()
                    .putString("library_last_url", url)
                    .putInt("library_last_scroll_y", y)
                    .putFloat("library_last_scroll_ratio", ratio.toFloat())
                    .apply()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Fires only for the armed URL, or a loaded URL that starts with it. The target is cleared
     * even when there is nothing to scroll. A saved y takes precedence over the ratio: y 0 with
     * ratio 0.5 and a scroll range of 4000 scrolls to 2000. The scroll is tried at 250 ms and
     * again at 750 ms, so content laid out after the first attempt is still reached.
     */
    private fun restoreLibraryReadingPositionIfPending(view: WebView?, loadedUrl: String?) {
        val targetUrl = pendingLibraryRestoreUrl ?: return
        if (view == null || loadedUrl.isNullOrBlank()) return
        if (loadedUrl != targetUrl && !loadedUrl.startsWith(targetUrl)) return
        val y = pendingLibraryRestoreY
        val ratio = pendingLibraryRestoreRatio
        pendingLibraryRestoreUrl = null
        if (y <= 0 && ratio <= 0.0) return
        val js = """
            (function() {
              var y = $y;
              var ratio = $ratio;
              var maxS = Math.max(0, (document.documentElement.scrollHeight || document.body.scrollHeight || 0) - window.innerHeight);
              var target = y > 0 ? y : Math.round(maxS * ratio);
              if (target > 0) window.scrollTo(0, target);
            })();
        """.trimIndent()
        librarySaveHandler.postDelayed({ view.evaluateJavascript(js, null) }, 250)
        librarySaveHandler.postDelayed({ view.evaluateJavascript(js, null) }, 750)
    }

    /**
     * The library WebView gets its own settings, external handling of links and downloads,
     * polyfill injection, debounced position saving, and swipe gestures that control the main
     * page's bottom navigation.
     */
    private fun setupLibraryWebView() {
        val lib = findViewById<WebView>(R.id.library_webview)
        libraryWebView = lib
        lib.settings.javaScriptEnabled = true
        lib.settings.domStorageEnabled = true
        lib.settings.databaseEnabled = true
        lib.settings.mediaPlaybackRequiresUserGesture = false
        // The library page gets LibraryTtsBridge under the same name "AndroidBridge", so the
        // polyfill's calls resolve while the full bridge is not exposed.
        lib.addJavascriptInterface(LibraryTtsBridge(AndroidBridge(this)), "AndroidBridge")
        // Where supported, the polyfill is added as a document-start script limited to the library
        // origin, so it is present before page scripts run. The commit and finish injections cover
        // WebViews without this feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                lib,
                buildLibrarySpeechSynthesisPolyfillJs(),
                setOf("https://dhammadana.kr")
            )
        }
        // Downloads are handed to another app through ACTION_VIEW. A failure is only logged.
        lib.setDownloadListener { url, _, _, _, _ ->
            if (!url.isNullOrBlank()) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    android.util.Log.w("QuavifenLib", "Download intent error: ${e.message}")
                }
            }
        }
        lib.webViewClient = object : WebViewClient() {
            // Main-frame navigation to a non-library URL is opened externally and cancelled in the
            // overlay. Subframes and library URLs load in place.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val target = request?.url ?: return false
                if (!request.isForMainFrame || isLibraryUrl(target.toString())) return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, target))
                } catch (e: Exception) {
                    android.util.Log.w("QuavifenLib", "External link intent error: ${e.message}")
                }
                return true
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                injectLibrarySpeechSynthesisPolyfill(view)
            }

            // Each finished page records its title for TTS, injects the polyfill again, stores the
            // URL as the last one visited, and then applies any pending scroll restore.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                lastLibraryTitle = view?.title?.trim().orEmpty()
                injectLibrarySpeechSynthesisPolyfill(view)
                if (!url.isNullOrBlank() && isLibraryUrl(url)) {
                    getSharedPreferences("quavifen_ui_prefs", Context.MODE_PRIVATE).edit()
                        .putString("library_last_url", url)
                        .apply()
                }
                restoreLibraryReadingPositionIfPending(view, url)
            }
        }
        // Each scroll cancels the pending save and posts a new one, so the save runs 600 ms after
        // scrolling stops.
        lib.setOnScrollChangeListener { _, _, _, _, _ ->
            librarySaveHandler.removeCallbacks(librarySaveRunnable)
            librarySaveHandler.postDelayed(librarySaveRunnable, 600)
        }
        // Gesture state lives in these locals and is captured by the listener. Thresholds are in
        // dp and scaled by density: at density 3, the bottom zone is the last 228 px, a swipe
        // needs 84 px and a tap moves less than 36 px.
        var touchDownY = 0f
        var touchDownX = 0f
        var touchStartInBottomZone = false
        val density = resources.displayMetrics.density
        lib.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownY = event.y
                    touchDownX = event.x
                    touchStartInBottomZone = event.y >= v.height - 76f * density
                }
                MotionEvent.ACTION_UP -> {
                    val dy = touchDownY - event.y
                    val dx = abs(touchDownX - event.x)
                    // An upward swipe that starts in the bottom zone and is more vertical than
                    // horizontal reveals the main page's bottom navigation. A downward swipe from
                    // anywhere hides it.
                    if (touchStartInBottomZone && dy >= 28f * density && dy > dx) {
                        webView.evaluateJavascript(
                            "window.setReadingBottomNavRevealed?.(true);",
                            null
                        )
                    } else if (dy <= -28f * density && abs(dy) > dx) {
                        webView.evaluateJavascript(
                            "if (document.body.classList.contains('ebook-bottom-nav-revealed')) { window.setReadingBottomNavRevealed?.(false); }",
                            null
                        )
                    } else if (!touchStartInBottomZone && abs(dy) < 12f * density && dx < 12f * density) {
                        // A tap outside the bottom zone also hides the revealed navigation.
                        webView.evaluateJavascript(
                            "if (document.body.classList.contains('ebook-bottom-nav-revealed')) { window.setReadingBottomNavRevealed?.(false); }",
                            null
                        )
                    }
                }
            }
            // Returning false leaves the events to the WebView, so scrolling and link taps still
            // work.
            false
        }
    }

    /**
     * Teardown releases the media-control delegate, both sync loops, the library WebView and the
     * TTS engine.
     */
    override fun onDestroy() {
        TtsPlaybackController.markStopped()
        TtsPlaybackController.detachDelegate(ttsBridgeDelegate)
        DhammadanaLibraryStore.stopPeriodicSync()
        PujaPackSyncStore.stopPeriodicSync()
        if (::libraryWebView.isInitialized) {
            libraryWebView.destroy()
        }
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }

    private var backPressedTime: Long = 0

    /**
     * While the library is visible, Back goes through its history, or hides it and sends the main
     * page home with skipConfirm. Otherwise the page's handleAndroidBack decides; its result
     * arrives as JSON text, and "true" means it handled the press. If it did not, a second
     * unhandled press within 2000 ms finishes the activity, and the first one shows a toast.
     */
    override fun onBackPressed() {
        if (::libraryWebView.isInitialized && libraryWebView.visibility == View.VISIBLE) {
            if (libraryWebView.canGoBack()) {
                libraryWebView.goBack()
            } else {
                libraryWebView.visibility = View.GONE
                webView.evaluateJavascript(
                    "if (typeof window.navigateToPage === 'function') { window.navigateToPage('page-home', { skipConfirm: true }); }",
                    null
                )
            }
            return
        }
        webView.evaluateJavascript("""
            if (typeof window.handleAndroidBack === 'function') {
                window.handleAndroidBack();
            } else {
                false;
            }
        """.trimIndent()) { result ->
            val handled = result?.trim()?.replace("\"", "") == "true"
            if (!handled) {
                runOnUiThread {
                    if (System.currentTimeMillis() - backPressedTime < 2000) {
                        finish()
                    } else {
                        backPressedTime = System.currentTimeMillis()
                        Toast.makeText(this, "한 번 더 누르면 앱이 종료됩니다.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    inner class AndroidBridge(private val context: Context) {

        /**
         * The overlay's bottom margin is set to bottomInsetPx, with negatives treated as 0, and
         * the layout parameters are reassigned only when the margin changes. The first show loads
         * the saved library URL and arms the scroll restore if that URL is still a library URL;
         * otherwise it loads the library home. Hiding saves the position and cancels speech before
         * the view is hidden.
         */
        @JavascriptInterface
        fun setLibraryOverlayVisible(visible: Boolean, bottomInsetPx: Int) {
            runOnUiThread {
                if (!::libraryWebView.isInitialized) return@runOnUiThread
                (libraryWebView.layoutParams as? android.widget.FrameLayout.LayoutParams)?.let { lp ->
                    val bottom = bottomInsetPx.coerceAtLeast(0)
                    if (lp.bottomMargin != bottom) {
                        lp.bottomMargin = bottom
                        libraryWebView.layoutParams = lp
                    }
                }
                if (visible) {
                    if (!isLibraryUrlLoaded) {
                        isLibraryUrlLoaded = true
                        val prefs = getSharedPreferences("quavifen_ui_prefs", Context.MODE_PRIVATE)
                        val savedUrl = prefs.getString("library_last_url", null)
                        val startUrl = if (!savedUrl.isNullOrBlank() && isLibraryUrl(savedUrl)) {
                            pendingLibraryRestoreUrl = savedUrl
                            pendingLibraryRestoreY = prefs.getInt("library_last_scroll_y", 0)
                            pendingLibraryRestoreRatio = prefs.getFloat("library_last_scroll_ratio", 0f).toDouble()
                            savedUrl
                        } else {
                            "https://dhammadana.kr"
                        }
                        libraryWebView.loadUrl(startUrl)
                    }
                    libraryWebView.visibility = View.VISIBLE
                    libraryWebView.bringToFront()
                } else {
                    if (libraryWebView.visibility == View.VISIBLE) {
                        saveLibraryReadingPosition(libraryWebView)
                        libraryWebView.evaluateJavascript(
                            "if (window.speechSynthesis && window.speechSynthesis.speaking) { window.speechSynthesis.cancel(); }",
                            null
                        )
                        libraryWebView.visibility = View.GONE
                    }
                }
            }
        }

        @JavascriptInterface
        fun exitApp() {
            runOnUiThread {
                finish()
            }
        }

        /**
         * Returns false instead of throwing, so page script can show its own failure message.
         */
        @JavascriptInterface
        fun copyToClipboard(text: String): Boolean {
            return try {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                cm.setPrimaryClip(android.content.ClipData.newPlainText("Quavifen", text))
                true
            } catch (e: Exception) {
                android.util.Log.e("Quavifen", "copyToClipboard failed: ${e.message}")
                false
            }
        }
        
        @JavascriptInterface
        fun previewLockScreenQuiz() {
            val intent = Intent(context, LockScreenActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Without the overlay permission, this opens that settings screen, shows a toast and
         * returns without starting the service. Any exception is logged and shown as a toast.
         */
        @JavascriptInterface
        fun startLockScreenService() {
            try {
                if (!Settings.canDrawOverlays(context)) {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                    runOnUiThread {
                        Toast.makeText(context, "'다른 앱 위에 표시' 권한을 허용해주세요.", Toast.LENGTH_LONG).show()
                    }
                    return
                }
                val intent = Intent(context, LockScreenService::class.java)
                ContextCompat.startForegroundService(context, intent)
                runOnUiThread {
                    Toast.makeText(context, "마음챙김 잠금화면 서비스가 활성화되었습니다.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                android.util.Log.e("QuavifenLock", "Failed to start LockScreenService: ${e.message}")
                runOnUiThread {
                    Toast.makeText(context, "서비스 시작 오류: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JavascriptInterface
        fun stopLockScreenService() {
            val intent = Intent(context, LockScreenService::class.java)
            context.stopService(intent)
            runOnUiThread {
                Toast.makeText(context, "마음챙김 잠금화면 서비스가 종료되었습니다.", Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun isLockScreenRunning(): Boolean {
            return LockScreenService.isServiceRunning()
        }

        @JavascriptInterface
        fun updateWidget(minutes: Int, quote: String, source: String) {
            BodhiAppWidgetProvider.updateStats(context, minutes, quote, source)
        }

        /**
         * Where pinning is supported, the system is asked to pin the widget with a broadcast to
         * the provider as its callback. Otherwise a toast explains how to add it by hand.
         */
        @JavascriptInterface
        fun installWidgetToHomeScreen() {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, BodhiAppWidgetProvider::class.java)
            
            if (appWidgetManager.isRequestPinAppWidgetSupported) {
                val callbackIntent = Intent(context, BodhiAppWidgetProvider::class.java)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    callbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                appWidgetManager.requestPinAppWidget(componentName, null, pendingIntent)
                runOnUiThread {
                    Toast.makeText(context, "홈 화면 추가 창을 확인해주세요.", Toast.LENGTH_SHORT).show()
                }
            } else {
                runOnUiThread {
                    Toast.makeText(context, "홈 화면 빈 공간을 길게 눌러 [위젯] -> [깨달음에 이르는 길]을 추가해주세요.", Toast.LENGTH_LONG).show()
                }
            }
        }

        @JavascriptInterface
        fun showToast(message: String) {
            runOnUiThread {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Returns "" for an unknown key, a missing file or a read error, so the page can treat all
         * three the same way.
         */
        @JavascriptInterface
        fun loadAudioSyncRecord(bookKey: String): String {
            return try {
                val file = audioSyncRecordFile(bookKey)?.takeIf { it.isFile } ?: return ""
                file.readText(Charsets.UTF_8)
            } catch (e: Exception) {
                android.util.Log.e("QuavifenSync", "Unable to read sync record: ${e.message}")
                ""
            }
        }

        /**
         * Reads the copy bundled at ui/sync/<key>.json, with the same key check as the stored
         * records.
         */
        @JavascriptInterface
        fun loadBundledAudioSyncRecord(bookKey: String): String {
            if (!PracticeRuntimeConstants.get(context).isPujaBookKey(bookKey)) {
                return ""
            }
            return try {
                assets.open("ui/sync/$bookKey.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (e: Exception) {
                android.util.Log.w("QuavifenSync", "Unable to read bundled sync asset: ${e.message}")
                ""
            }
        }

        @JavascriptInterface
        fun saveAudioSyncRecord(bookKey: String, json: String): Boolean {
            // JSON longer than 2,000,000 characters is rejected before any file is touched. The
            // audio-sync directory is created if needed.
            if (json.length > 2_000_000) return false
            return try {
                val file = audioSyncRecordFile(bookKey) ?: return false
                file.parentFile?.mkdirs()
                file.writeText(json, Charsets.UTF_8)
                true
            } catch (e: Exception) {
                android.util.Log.e("QuavifenSync", "Unable to write sync record: ${e.message}")
                false
            }
        }

        @JavascriptInterface
        fun loadAlarmConfig(): String = AlarmConfigStore.loadRawJson(context)

        @JavascriptInterface
        fun saveUserPrefsSnapshot(json: String): Boolean =
            UserPrefsBackupStore.saveSnapshot(context, json)

        @JavascriptInterface
        fun loadUserPrefsSnapshot(): String =
            UserPrefsBackupStore.loadSnapshot(context)

        /**
         * Invalid JSON returns false. On Android 13 and later, enabling any schedule without
         * notification permission shows the request dialog, but the configuration is applied right
         * away whatever the user answers.
         */
        @JavascriptInterface
        fun saveAlarmConfig(json: String): Boolean {
            val config = MorningAlarmConfig.fromJsonOrNull(json) ?: return false
            if (config.hasAnyScheduleEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread {
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            NOTIFICATION_PERMISSION_REQUEST_CODE
                        )
                    }
                }
            }
            return MorningAlarmScheduler.applyConfig(context, config)
        }

        @JavascriptInterface
        fun dismissMorningAlarm() { MorningAlarmScheduler.dismissActiveAlert(context) }

        /**
         * A missing key defaults to true. If the JSON fails to parse, runCatching leaves all three
         * flags unchanged.
         */
        @JavascriptInterface
        fun setBackgroundPlaybackPrefs(json: String) {
            runCatching {
                val o = JSONObject(json)
                bgPujaAllowed = o.optBoolean("puja", true)
                bgStudyAllowed = o.optBoolean("study", true)
                bgLibraryAllowed = o.optBoolean("library", true)
            }
        }
        
        /**
         * Clearing the timer state means the next onPause hands nothing to the service.
         */
        @JavascriptInterface
        fun stopBackgroundPlayback() {
            activePracticeTimerJson = ""
            MorningAlarmScheduler.dismissActiveAlert(context)
        }

        /**
         * Trimmed so that whitespace-only input counts as "no timer" in the blank check on pause.
         */
        @JavascriptInterface
        fun setActivePracticeTimerState(json: String) {
            activePracticeTimerJson = json.trim()
        }

        @JavascriptInterface
        fun getAlarmScheduleStatus(): String = MorningAlarmScheduler.getScheduleStatusJson(context)

        @JavascriptInterface
        fun canScheduleExactAlarms(): Boolean = MorningAlarmScheduler.canScheduleExactAlarms(context)

        @JavascriptInterface
        fun getAlarmPermissionStatus(): String = MorningAlarmScheduler.getPermissionStatusJson(context)

        @JavascriptInterface
        fun setScreenOrientationMode(mode: String) {
            runOnUiThread {
                // Unrecognised modes remove any locked orientation.
                this@MainActivity.requestedOrientation = when (mode.trim().lowercase()) {
                    "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    "sensor_landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }

        @JavascriptInterface
        fun openExactAlarmSettings() {
            try {
                context.startActivity(MorningAlarmScheduler.buildExactAlarmSettingsIntent(context))
            } catch (_: Exception) {
            }
        }

        /**
         * This uses its own prefs key, separate from "notif_perm_asked". On Android 13 and later,
         * the dialog is shown on the first call or when the system says a rationale should be
         * shown. In every other case where permission is missing, including older versions, the
         * notification settings screen is opened instead.
         */
        @JavascriptInterface
        fun requestNotificationPermission() {
            if (MorningAlarmScheduler.hasPostNotificationsPermission(context)) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val prefs = getSharedPreferences("quavifen_alarm_prefs", Context.MODE_PRIVATE)
                val askedBefore = prefs.getBoolean("asked_post_notifications", false)
                if (!askedBefore || ActivityCompat.shouldShowRequestPermissionRationale(
                        this@MainActivity,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    prefs.edit().putBoolean("asked_post_notifications", true).apply()
                    runOnUiThread {
                        ActivityCompat.requestPermissions(
                            this@MainActivity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            NOTIFICATION_PERMISSION_REQUEST_CODE
                        )
                    }
                    return
                }
            }
            try {
                context.startActivity(MorningAlarmScheduler.buildNotificationSettingsIntent(context))
            } catch (_: Exception) {
            }
        }

        @JavascriptInterface
        fun openFullScreenAlarmSettings() {
            try {
                context.startActivity(MorningAlarmScheduler.buildFullScreenIntentSettingsIntent(context))
            } catch (_: Exception) {
            }
        }

        @JavascriptInterface
        fun openOverlaySettings() {
            try {
                context.startActivity(MorningAlarmScheduler.buildOverlaySettingsIntent(context))
            } catch (_: Exception) {
            }
        }

        /**
         * If the scheduler's intent cannot be started, the general battery-optimisation list is
         * tried. Failures of both are ignored.
         */
        @JavascriptInterface
        fun requestIgnoreBatteryOptimizations() {
            try {
                context.startActivity(MorningAlarmScheduler.buildIgnoreBatteryOptimizationIntent(context))
            } catch (_: Exception) {
                try {
                    context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                } catch (_: Exception) {
                }
            }
        }

        @JavascriptInterface
        fun setSoundVolumeScale(scale: Float): Float =
            MorningAlarmScheduler.setSoundVolumeScale(context, scale)

        @JavascriptInterface
        fun getSoundVolumeScale(): Float =
            MorningAlarmScheduler.getSoundVolumeScale(context)

        /**
         * Three-argument overload for callers that pass no pitch. It uses the default pitch of
         * 0.95.
         */
        @JavascriptInterface
        fun speakText(text: String, utteranceId: String, rate: Float): Boolean {
            return speakText(text, utteranceId, rate, 0.95f)
        }

        /**
         * A null engine triggers initialisation and returns false, and the polyfill then fires
         * 'error'. A rate of 0 or less keeps the engine's current rate, and a pitch of 0 or less
         * resets it to 0.95. Text is cut to 3800 characters, below the engine's 4000-character
         * input limit. QUEUE_FLUSH drops whatever was playing. The volume comes from the alarm
         * scheduler's sound scale.
         */
        @JavascriptInterface
        fun speakText(text: String, utteranceId: String, rate: Float, pitch: Float): Boolean {
            val engine = tts
            if (engine == null) {
                android.util.Log.w("QuavifenTTS", "TTS engine is null, reinitializing...")
                runOnUiThread { initNativeTts() }
                return false
            }

            if (rate > 0f) {
                engine.setSpeechRate(rate)
            }
            if (pitch > 0f) {
                engine.setPitch(pitch)
            } else {
                engine.setPitch(0.95f)
            }

            // Truncate long text to 3800 characters
            val safeText = if (text.length > 3800) text.substring(0, 3800) else text
            
            val volume = MorningAlarmScheduler.getSoundVolumeScale(this@MainActivity)
            val bundle = Bundle().apply {
                putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
                putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
            }
            
            val speakResult = engine.speak(safeText, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId)
            android.util.Log.i("QuavifenTTS", "speakText called: textLen=${text.length}, rate=$rate, pitch=$pitch, result=$speakResult")
            if (speakResult == TextToSpeech.SUCCESS) {
                // A word lookup does not prompt for notification permission. Every successful
                // utterance is reported to TtsPlaybackController.
                if (utteranceId != "word_lookup") {
                    ensureNotificationPermissionIfNeeded(onlyIfNeverAsked = false)
                }
                TtsPlaybackController.onUtteranceStarted(
                    this@MainActivity,
                    utteranceId,
                    safeText,
                    lastLibraryTitle
                )
            }
            return speakResult == TextToSpeech.SUCCESS
        }

        @JavascriptInterface
        fun stopTts() {
            tts?.stop()
        }

        @JavascriptInterface
        fun notifyTtsPaused() {
            TtsPlaybackController.markPaused()
        }

        /**
         * The subtitle is used as the spoken text, falling back to the title when the subtitle is
         * blank. The fixed id "sutta_audio" marks this as page audio rather than an utterance.
         */
        @JavascriptInterface
        fun notifyAudioPlaybackStarted(title: String, subtitle: String) {
            ensureNotificationPermissionIfNeeded(onlyIfNeverAsked = false)
            TtsPlaybackController.onUtteranceStarted(
                this@MainActivity,
                "sutta_audio",
                subtitle.takeIf { it.isNotBlank() } ?: title,
                title
            )
        }

        @JavascriptInterface
        fun notifyTtsStopped() {
            TtsPlaybackController.markStopped()
        }

        /**
         * True only after TextToSpeech reported SUCCESS.
         */
        @JavascriptInterface
        fun isNativeTtsAvailable(): Boolean {
            return isTtsReady
        }

        /**
         * Tries the TTS settings action first, then the general settings screen. Failures of both
         * are ignored.
         */
        @JavascriptInterface
        fun openTtsSettings() {
            try {
                val intent = Intent("com.android.settings.TTS_SETTINGS")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } catch (_: Exception) {
                try {
                    val settingsIntent = Intent(Settings.ACTION_SETTINGS)
                    settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(settingsIntent)
                } catch (_: Exception) {
                }
            }
        }

        @JavascriptInterface
        fun getPracticeConstantsJson(): String =
            PracticeRuntimeConstants.get(context).rawJson

        @JavascriptInterface
        fun vibrate(ms: Long) {
            VibratorSupport.vibrateOneShot(context, ms)
        }

        @JavascriptInterface
        fun getDhammadanaLibraryState(): String =
            DhammadanaLibraryStore.getStateJson(context)

        @JavascriptInterface
        fun syncDhammadanaLibrary(force: Boolean): Boolean =
            DhammadanaLibraryStore.syncIfDue(context, force) { notifyDhammadanaUiUpdated() }

        @JavascriptInterface
        fun loadDhammadanaBookText(bookId: String): String =
            DhammadanaLibraryStore.loadBookTextJson(context, bookId)

        @JavascriptInterface
        fun loadDhammadanaParallel(bookId: String, lang: String): String =
            DhammadanaLibraryStore.loadParallelJson(context, bookId, lang)

        @JavascriptInterface
        fun downloadDhammadanaFile(bookId: String, fileId: String): Boolean =
            DhammadanaLibraryStore.requestFileDownload(context, bookId, fileId) { notifyDhammadanaUiUpdated() }

        @JavascriptInterface
        fun openDhammadanaOptionalFile(bookId: String, fileId: String): Boolean =
            DhammadanaLibraryStore.openDownloadedOptionalFile(context, bookId, fileId)

        @JavascriptInterface
        fun openDhammadanaExternalUrl(url: String): Boolean =
            DhammadanaLibraryStore.openExternalUrl(context, url)

        @JavascriptInterface
        fun dismissDhammadanaNotice(bookId: String): Boolean =
            DhammadanaLibraryStore.dismissNotice(context, bookId)

        @JavascriptInterface
        fun downloadAllDhammadanaBooks(): Boolean =
            DhammadanaLibraryStore.requestDownloadAllBooks(context) { notifyDhammadanaUiUpdated() }

        @JavascriptInterface
        fun loadDhammadanaAudiobookManifest(bookId: String): String =
            DhammadanaLibraryStore.loadOrFetchAudiobookManifest(context, bookId)

        @JavascriptInterface
        fun downloadDhammadanaAudiobook(bookId: String, chapterNum: Int): Boolean =
            DhammadanaLibraryStore.requestAudiobookDownload(context, bookId, chapterNum) { notifyDhammadanaUiUpdated() }

        @JavascriptInterface
        fun getKeepScreenOn(): Boolean = isKeepScreenOnEnabled()

        /**
         * Stores the value and applies it to the window, then returns it so the page can confirm.
         */
        @JavascriptInterface
        fun setKeepScreenOn(enabled: Boolean): Boolean {
            getSharedPreferences("quavifen_ui_prefs", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("keep_screen_on", enabled)
                .apply()
            applyKeepScreenOnFlag(enabled)
            return enabled
        }

        /**
         * Without a PowerManager, power-save mode reports false and batteryUnrestricted reports
         * true. The screen timeout is converted from ms to seconds, so 30000 becomes 30. It is -1
         * when the setting cannot be read or is not positive.
         */
        @JavascriptInterface
        fun getScreenProtectionStatus(): String {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val psm = powerManager?.isPowerSaveMode ?: false
            val ignoringBatteryOpt = powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: true
            var timeoutMs = -1
            try {
                timeoutMs = Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.SCREEN_OFF_TIMEOUT
                )
            } catch (_: Exception) {
            }
            val payload = JSONObject().apply {
                put("keepScreenOn", isKeepScreenOnEnabled())
                put("isPowerSaveMode", psm)
                put("batteryUnrestricted", ignoringBatteryOpt)
                put("screenTimeoutSec", if (timeoutMs > 0) timeoutMs / 1000 else -1)
            }
            return payload.toString()
        }

        /**
         * Falls back to display settings if the battery saver screen cannot be opened.
         */
        @JavascriptInterface
        fun openPowerSaveSettings() {
            try {
                context.startActivity(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (_: Exception) {
                openDisplaySettings()
            }
        }

        @JavascriptInterface
        fun openDisplaySettings() {
            try {
                context.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (_: Exception) {
            }
        }

        @JavascriptInterface
        fun getPujaPackSyncState(): String =
            PujaPackSyncStore.getStateJson(context)

        @JavascriptInterface
        fun syncPujaPacks(force: Boolean): Boolean =
            PujaPackSyncStore.syncIfDue(context, force) { notifyPujaPacksUpdated() }

        @JavascriptInterface
        fun setPujaAutoDownloadEnabled(enabled: Boolean) {
            PujaPackSyncStore.setAutoDownloadEnabled(context, enabled)
        }

        @JavascriptInterface
        fun dismissPujaPackNotice(packId: String): Boolean =
            PujaPackSyncStore.dismissNotice(context, packId)

        @JavascriptInterface
        fun loadPujaPackContent(packId: String): String =
            PujaPackSyncStore.loadPackContentJson(context, packId)

        @JavascriptInterface
        fun getAppVersionName(): String {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (_: Exception) {
                ""
            }
        }

        /**
         * The status JSON is quoted as a string literal, so the page handler receives a string it
         * must parse. Results that arrive before the page loads are dropped.
         */
        @JavascriptInterface
        fun checkPrivateLibraryUpdate() {
            PrivateLibraryUpdater.checkUpdate(context) { json ->
                runOnUiThread {
                    if (isWebViewPageLoaded) {
                        val escaped = JSONObject.quote(json)
                        webView.evaluateJavascript(
                            "if (typeof window.onPrivateUpdateStatus === 'function') { window.onPrivateUpdateStatus($escaped); }",
                            null
                        )
                    }
                }
            }
        }

        @JavascriptInterface
        fun startPrivateLibraryUpdate() {
            // The progress fields are serialised and then quoted again, so
            // window.onPrivateUpdateProgress receives JSON text rather than an object.
            PrivateLibraryUpdater.downloadAndInstall(this@MainActivity) { percent, message, done, error ->
                runOnUiThread {
                    if (isWebViewPageLoaded) {
                        val payload = JSONObject().apply {
                            put("percent", percent)
                            put("message", message)
                            put("done", done)
                            put("error", error)
                        }
                        val escaped = JSONObject.quote(payload.toString())
                        webView.evaluateJavascript(
                            "if (typeof window.onPrivateUpdateProgress === 'function') { window.onPrivateUpdateProgress($escaped); }",
                            null
                        )
                    }
                }
            }
        }
    }

    /**
     * The library site (and any frame it embeds) sees only the speech calls that its
     * speech-synthesis polyfill makes, not the app's whole bridge.
     */
    inner class LibraryTtsBridge(private val bridge: AndroidBridge) {
        /**
         * Each method delegates to the full bridge, so the library page shares the same engine,
         * playback controller state and notification prompt.
         */
        @JavascriptInterface
        fun speakText(text: String, utteranceId: String, rate: Float, pitch: Float): Boolean =
            bridge.speakText(text, utteranceId, rate, pitch)

        @JavascriptInterface
        fun stopTts() = bridge.stopTts()

        @JavascriptInterface
        fun notifyTtsPaused() = bridge.notifyTtsPaused()

        @JavascriptInterface
        fun notifyTtsStopped() = bridge.notifyTtsStopped()
    }

    /**
     * uiInForeground is shared across activity instances. onResume and onPause write it, and other
     * classes read it through isUiInForeground.
     */
    companion object {
        @Volatile
        private var uiInForeground: Boolean = false

        fun isUiInForeground(): Boolean = uiInForeground
    }
}
