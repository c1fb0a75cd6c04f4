/*
 * Keeps one app-wide TTS session snapshot and moves it between PLAYING, PAUSED and STOPPED. Engine
 * callbacks arrive through onUtteranceStarted and onUtteranceDone. Notification, lock-screen and
 * media-session commands arrive through the handleRemote methods, which also pass the request to
 * the attached BridgeDelegate. After each change the playback service is either started with a
 * sync intent or stopped, and the widgets are redrawn. A delayed main-thread runnable turns the
 * end of an utterance into a stop only if no new utterance starts within the debounce window.
 */
package com.quavifen.app.tts

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.quavifen.app.widget.BodhiAppWidgetProvider

/**
 * 앱 전역 TTS 재생 세션 상태 + 미디어 알림/잠금화면 조작을 브릿지 델리게이트에 위임합니다.
 */
object TtsPlaybackController {

    /**
     * This is the window after a finished utterance in which a following utterance cancels the
     * pending stop. With 2500 ms, a next chunk that starts 1 s later keeps the session PLAYING.
     */
    private const val NATURAL_END_DEBOUNCE_MS = 2_500L

    interface BridgeDelegate {
        fun onRemoteStopRequested(source: String)
        fun onRemotePauseRequested(source: String)
        fun onRemoteResumeRequested(source: String)
        fun onStopNativeTtsEngineOnly()
    }

    /**
     * The snapshot is replaced whole rather than mutated, so other threads read either the old or
     * the new value. Only this object assigns it.
     */
    @Volatile
    var snapshot: TtsSessionSnapshot = TtsSessionSnapshot()
        private set

    @Volatile
    private var delegate: BridgeDelegate? = null

    @Volatile
    private var appContext: Context? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var currentUtteranceId: String = ""

    /**
     * Runs on the main looper after the debounce. It stops only if the session is still PLAYING
     * and the latest utterance is not sutta_audio, so a pause or a new start in between leaves the
     * session alone.
     */
    private val naturalEndRunnable = Runnable {
        if (snapshot.state != TtsPlaybackState.PLAYING) return@Runnable
        if (currentUtteranceId != "sutta_audio") {
            markStopped()
        }
    }

    fun attachDelegate(context: Context, bridgeDelegate: BridgeDelegate) {
        appContext = context.applicationContext
        delegate = bridgeDelegate
    }

    /**
     * Clears only when the same instance is passed, so a late detach from an older delegate does
     * not drop a newer one.
     */
    fun detachDelegate(bridgeDelegate: BridgeDelegate) {
        if (delegate === bridgeDelegate) delegate = null
    }

    fun onUtteranceStarted(
        context: Context,
        utteranceId: String,
        text: String,
        libraryTitle: String? = null,
    ) {
        // word_lookup utterances never touch the snapshot, the current id or the pending stop.
        if (utteranceId == "word_lookup") return
        appContext = context.applicationContext
        currentUtteranceId = utteranceId
        mainHandler.removeCallbacks(naturalEndRunnable)

        val source = resolveSource(utteranceId)
        val title = resolveTitle(source, libraryTitle)
        val subtitle = buildSubtitle(text)

        snapshot = TtsSessionSnapshot(
            state = TtsPlaybackState.PLAYING,
            source = source,
            title = title,
            subtitle = subtitle,
        )
        syncServiceAndWidget(context.applicationContext)
    }

    fun onUtteranceDone(utteranceId: String) {
        if (utteranceId == "word_lookup") return
        // Completions are ignored when the utterance was superseded by a newer id, when the id is
        // sutta_audio, or when the session is no longer PLAYING.
        if (utteranceId != currentUtteranceId) return
        if (currentUtteranceId == "sutta_audio") return
        if (snapshot.state != TtsPlaybackState.PLAYING) return

        mainHandler.removeCallbacks(naturalEndRunnable)
        mainHandler.postDelayed(naturalEndRunnable, NATURAL_END_DEBOUNCE_MS)
    }

    fun markPaused() {
        mainHandler.removeCallbacks(naturalEndRunnable)
        if (snapshot.state == TtsPlaybackState.STOPPED) return
        snapshot = snapshot.copy(state = TtsPlaybackState.PAUSED)
        appContext?.let { syncServiceAndWidget(it) }
    }

    fun markStopped() {
        mainHandler.removeCallbacks(naturalEndRunnable)
        // A repeated stop only redraws the widgets. Unlike handleRemoteStop, this path never tells
        // the delegate.
        if (snapshot.state == TtsPlaybackState.STOPPED) {
            appContext?.let { BodhiAppWidgetProvider.refreshAllWidgets(it) }
            return
        }
        snapshot = TtsSessionSnapshot(state = TtsPlaybackState.STOPPED)
        appContext?.let {
            TtsPlaybackService.stop(it)
            BodhiAppWidgetProvider.refreshAllWidgets(it)
        }
    }

    fun handleRemoteTogglePause(context: Context) {
        appContext = context.applicationContext
        when (snapshot.state) {
            TtsPlaybackState.PLAYING -> handleRemotePause(context)
            TtsPlaybackState.PAUSED -> handleRemoteResume(context)
            TtsPlaybackState.STOPPED -> BodhiAppWidgetProvider.refreshAllWidgets(context)
        }
    }

    fun handleRemotePause(context: Context) {
        appContext = context.applicationContext
        if (snapshot.state == TtsPlaybackState.STOPPED) return
        mainHandler.removeCallbacks(naturalEndRunnable)
        val source = snapshot.source
        // The state is set to PAUSED before the delegate calls. The native engine is halted first,
        // then the pause request is forwarded with the source captured beforehand.
        snapshot = snapshot.copy(state = TtsPlaybackState.PAUSED)
        delegate?.onStopNativeTtsEngineOnly()
        delegate?.onRemotePauseRequested(source)
        syncServiceAndWidget(context.applicationContext)
    }

    fun handleRemoteResume(context: Context) {
        appContext = context.applicationContext
        if (snapshot.state == TtsPlaybackState.STOPPED) return
        mainHandler.removeCallbacks(naturalEndRunnable)
        val source = snapshot.source
        snapshot = snapshot.copy(state = TtsPlaybackState.PLAYING)
        syncServiceAndWidget(context.applicationContext)
        delegate?.onRemoteResumeRequested(source)
    }

    fun handleRemoteStop(context: Context) {
        appContext = context.applicationContext
        mainHandler.removeCallbacks(naturalEndRunnable)
        // The source is read before the snapshot is reset. The delegate's stop request is sent
        // only when the session had a non-empty source.
        val source = snapshot.source
        snapshot = TtsSessionSnapshot(state = TtsPlaybackState.STOPPED)
        delegate?.onStopNativeTtsEngineOnly()
        if (source.isNotEmpty()) {
            delegate?.onRemoteStopRequested(source)
        }
        TtsPlaybackService.stop(context.applicationContext)
        BodhiAppWidgetProvider.refreshAllWidgets(context.applicationContext)
    }

    private fun syncServiceAndWidget(context: Context) {
        // A STOPPED snapshot stops the service. Otherwise the service is started with the sync
        // action so it rebuilds its notification. Any exception from the start is swallowed, so
        // the widget refresh below still runs.
        if (snapshot.state == TtsPlaybackState.STOPPED) {
            TtsPlaybackService.stop(context)
        } else {
            val intent = TtsPlaybackService.syncIntent(context)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (_: Exception) {
            }
        }
        BodhiAppWidgetProvider.refreshAllWidgets(context)
    }

    /**
     * For example, lib_tts_3 gives library and sutta_audio gives sutta. Ids that match no prefix
     * give app.
     */
    private fun resolveSource(utteranceId: String): String = when {
        utteranceId.startsWith("lib_tts_") -> "library"
        utteranceId.startsWith("sutta_") -> "sutta"
        utteranceId.startsWith("ebook_p_") -> "ebook"
        else -> "app"
    }

    private fun resolveTitle(source: String, libraryTitle: String?): String {
        // A non-blank library title wins, trimmed and cut to 28 characters. A null or blank one
        // falls back to the fixed Korean title for the source.
        libraryTitle?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.take(28) }
        return when (source) {
            "library" -> "서재 낭독"
            "sutta" -> "니까야 원음 독경"
            "ebook" -> "전자책 낭독"
            else -> "법문 낭독"
        }
    }

    private fun buildSubtitle(text: String): String {
        // Whitespace runs collapse to single spaces. Text over 42 characters is cut to 42 and gets
        // an ellipsis, so a 50-character line shows 43.
        val normalized = text.replace(Regex("\\s+"), " ").trim()
        if (normalized.isEmpty()) return "백그라운드 낭독"
        return if (normalized.length <= 42) normalized else "${normalized.substring(0, 42)}…"
    }
}
