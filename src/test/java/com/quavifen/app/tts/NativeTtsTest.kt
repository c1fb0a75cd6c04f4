/*
 * Robolectric tests of text-to-speech playback. Utterances come from the main page's bridge and
 * from the library WebView's bridge and go to the shadow TextToSpeech engine.
 * TtsPlaybackController keeps a session snapshot with state, source, title and subtitle.
 * TtsPlaybackService shows a notification with playback buttons, and the home-screen widget shows
 * a bar while a session runs. Robolectric only records service starts, so runServiceCommands
 * replays each recorded intent on one service instance. A notification click inflates the
 * notification's views, clicks a button and then replays the intents that follow. The tests check
 * the JavaScript each WebView has recorded, the controller's snapshot and the posted notification.
 */
package com.quavifen.app.tts

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.FrameLayout
import com.quavifen.app.MainActivity
import com.quavifen.app.R
import com.quavifen.app.app
import com.quavifen.app.bridge
import com.quavifen.app.idleMain
import com.quavifen.app.launchMain
import com.quavifen.app.libraryWeb
import com.quavifen.app.mainWeb
import com.quavifen.app.recorded
import com.quavifen.app.widget.BodhiAppWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeTtsTest {
    private lateinit var activity: MainActivity
    private lateinit var engine: TextToSpeech
    /**
     * This is null until the first command arrives; after that it is reused, so every command
     * reaches the same service instance.
     */
    private var service: ServiceController<TtsPlaybackService>? = null
    private val widgetId by lazy {
        // The widget is lazy: engineReady reads it at setup, so it exists before any playback
        // tries to update widgets.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(BodhiAppWidgetProvider::class.java, R.layout.bodhi_app_widget)
    }

    @Before
    fun engineReady() {
        // The controller is reached statically and its state can outlast a test, so a stop is sent
        // before each test begins.
        TtsPlaybackController.handleRemoteStop(app)
        activity = launchMain().get()
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Native TTS reports unavailable until the engine's init listener has been called.
        assertFalse(activity.bridge().isNativeTtsAvailable())
        // The test completes engine setup itself by calling the listener with SUCCESS.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        widgetId
        // Service starts made during launch are dropped, so runServiceCommands replays only the
        // ones a test causes.
        shadowOf(app).clearStartedServices()
    }

    /** The system runs the playback service for each intent that the app or a notification sends it. */
    private fun runServiceCommands() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Intents for other services are skipped; the loop ends when no recorded start is
            // left.
            if (intent.component?.className != TtsPlaybackService::class.java.name) continue
            service = (service ?: Robolectric.buildService(TtsPlaybackService::class.java).create())
                .withIntent(intent).startCommand(0, 1)
        }
    }

    /** The service's ongoing notification (id 4455) as the notification manager shows it. */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4455)
    private fun clickInNotification(viewId: Int) {
        // The notification's RemoteViews are inflated into a real view so that clicking a button
        // fires its intent. The recorded commands are then delivered to the service.
        notification().contentView.apply(app, FrameLayout(app)).findViewById<View>(viewId).performClick()
        runServiceCommands()
    }

    private fun widgetBarVisible() =
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById<View>(R.id.widget_tts_bar).visibility == View.VISIBLE

    @Test
    fun spokenTextShowsControlsAndItsEndReachesThePageThenStopsTheSession() {
        assertTrue(activity.bridge().isNativeTtsAvailable())
        assertTrue(activity.bridge().speakText("첫째 문단입니다.", "ebook_p_1", 1.0f))
        runServiceCommands()
        assertEquals(TtsPlaybackState.PLAYING, TtsPlaybackController.snapshot.state)
        assertEquals("전자책 낭독 · 낭독 중", notification().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(widgetBarVisible())

        idleMain() // the engine starts and finishes the utterance
        val scripts = activity.mainWeb.recorded().scripts
        // The page is told about the start and the end of the utterance by scripts that carry its
        // id.
        assertTrue(scripts.any { "onNativeTtsStart('ebook_p_1')" in it })
        assertTrue(scripts.any { "onNativeTtsDone('ebook_p_1')" in it })
        assertEquals(TtsPlaybackState.PLAYING, TtsPlaybackController.snapshot.state)
        // The session is still playing right after the end. It is stopped, along with the service
        // and the widget bar, only after 2.5 seconds of idle time.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertEquals(TtsPlaybackState.STOPPED, TtsPlaybackController.snapshot.state)
        assertEquals(TtsPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(widgetBarVisible())
    }

    @Test
    fun libraryUtterancesAlsoReachTheLibraryPolyfill() {
        // The library WebView exposes a LibraryTtsBridge under the name "AndroidBridge"; its
        // speakText takes two float arguments.
        val libraryBridge = shadowOf(activity.libraryWeb).getJavascriptInterface("AndroidBridge") as MainActivity.LibraryTtsBridge
        assertTrue(libraryBridge.speakText("서재 문장", "lib_tts_1", 1.0f, 1.0f))
        idleMain()
        val scripts = activity.libraryWeb.recorded().scripts
        assertTrue(scripts.any { "__onLibraryTtsEvent('start', 'lib_tts_1')" in it })
        assertTrue(scripts.any { "__onLibraryTtsEvent('end', 'lib_tts_1')" in it })
        assertEquals("library", TtsPlaybackController.snapshot.source)
    }

    @Test
    fun notificationPauseResumeAndStopReachThePageAndTheEngine() {
        activity.bridge().speakText("경전 낭독", "sutta_3", 1.0f)
        runServiceCommands()
        clickInNotification(R.id.notif_btn_pause)
        assertEquals(TtsPlaybackState.PAUSED, TtsPlaybackController.snapshot.state)
        // Pausing stops the engine, and the page gets a script to pause its own audio.
        assertTrue(shadowOf(engine).isStopped)
        assertTrue("pauseAllAudioPlayback" in activity.mainWeb.recorded().scripts.last())
        assertTrue(notification().extras.getString(Notification.EXTRA_TITLE)!!.endsWith("일시정지됨"))

        clickInNotification(R.id.notif_btn_resume)
        assertEquals(TtsPlaybackState.PLAYING, TtsPlaybackController.snapshot.state)
        assertTrue("resumeAllAudioPlayback" in activity.mainWeb.recorded().scripts.last())

        clickInNotification(R.id.notif_btn_stop)
        // Stopping from the notification resets the snapshot to its default value, and the service
        // stops itself.
        assertEquals(TtsSessionSnapshot(), TtsPlaybackController.snapshot)
        assertTrue("stopAllAudioPlayback" in activity.mainWeb.recorded().scripts.last())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun controllerRules() {
        // An utterance with the "word_lookup" id does not start a session.
        TtsPlaybackController.onUtteranceStarted(app, "word_lookup", "단어")
        assertEquals(TtsPlaybackState.STOPPED, TtsPlaybackController.snapshot.state)

        TtsPlaybackController.onUtteranceStarted(app, "ebook_p_1", "가".repeat(50))
        // A subtitle of 50 characters is cut to its first 42 plus "…", so 43 characters in all.
        assertEquals("가".repeat(42) + "…", TtsPlaybackController.snapshot.subtitle)
        TtsPlaybackController.onUtteranceStarted(app, "ebook_p_2", "  짧은\n\n문장  ")
        // Surrounding blanks are trimmed and inner line breaks become one space, so "  짧은\n\n문장  "
        // becomes "짧은 문장".
        assertEquals("짧은 문장", TtsPlaybackController.snapshot.subtitle)
        TtsPlaybackController.onUtteranceDone("ebook_p_1")
        TtsPlaybackController.onUtteranceDone("word_lookup")
        // A done for a superseded id (ebook_p_1 after ebook_p_2 started) or for word_lookup leaves
        // the session playing even after 3 seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(TtsPlaybackState.PLAYING, TtsPlaybackController.snapshot.state)

        TtsPlaybackController.onUtteranceStarted(app, "sutta_audio", "원음", "니까야 제목이 아주 아주 길어서 스물여덟 글자를 넘는 경우입니다")
        // The fourth argument sets the title, and this one is cut to 28 characters.
        assertEquals(28, TtsPlaybackController.snapshot.title.length)
        TtsPlaybackController.onUtteranceDone("sutta_audio")
        // After "sutta_audio" ends, the session is still playing 3 seconds later, unlike the ebook
        // utterance in the first test, which stopped within 2.5 seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(TtsPlaybackState.PLAYING, TtsPlaybackController.snapshot.state)
    }
}
