/*
 * Runs MorningAlarmService directly under Robolectric's service controller and advances the main
 * looper in whole seconds to play each stage through. Media is faked so that every source lasts 90
 * s and asset sources are named by their file offset. This lets a test compare the playing source
 * with an expected asset. Text to speech is brought up by calling the shadow engine's init
 * listener by hand. Results are read from the static snapshot, the notifications, the stop-self
 * flag and the recorded practice outcome.
 */
package com.quavifen.app.alarm

import android.app.NotificationManager
import android.content.Intent
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import com.quavifen.app.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MorningAlarmServiceTest {
    private lateinit var controller: ServiceController<MorningAlarmService>
    private val service get() = controller.get()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun mediaHost() {
        // Robolectric's media player: every source plays for 90 s; asset sources are named by offset.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(90_000, 0) }
        // An asset's descriptor becomes a name built from its start offset, the same name asset()
        // builds below.
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
    }

    private fun start(intent: Intent) {
        // Each test must call start first, because command and the getters below use the
        // controller it sets.
        controller = Robolectric.buildService(MorningAlarmService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Delivers a later intent to the same running instance with start id 2, as a pause toggle or a
     * notification stop would arrive.
     */
    private fun command(intent: Intent) = controller.withIntent(intent).startCommand(0, 2)
    private fun stage(name: String) = start(MorningAlarmService.startStageIntent(app, name, 5, 20))
    /**
     * Runs every main-looper message due within the span; for example, pass(91) runs all work
     * scheduled up to 91 s ahead.
     */
    private fun pass(seconds: Long) = ShadowLooper.idleMainLooper(seconds * 1000, java.util.concurrent.TimeUnit.MILLISECONDS)
    private fun playing(): DataSource = shadowOf(service.mediaPlayer!!).dataSource
    /**
     * The asset is opened only to read its start offset. Two sources compare equal only when their
     * offsets match.
     */
    private fun asset(path: String) = DataSource.toDataSource("asset@" + app.assets.openFd(path).use { it.startOffset })
    private fun stopped() = shadowOf(service).isStoppedBySelf

    @Test
    fun pujaPlaysTheVariantRecordingThenGoesOnIntoMeditation() {
        AlarmConfigStore.save(app, MorningAlarmConfig(pujaVariant = "8", autoMeditationAfterPuja = true))
        stage("puja")
        assertEquals(asset("data/audio/pandita/pandita-morning-8.mp3"), playing())
        assertEquals("puja", MorningAlarmService.getSnapshot()!!.stage)
        // 91 s covers the 90 s recording plus one second, enough for the chain into meditation to
        // start.
        pass(91)
        assertEquals("meditation", MorningAlarmService.getSnapshot()!!.stage)
        assertEquals(asset("data/audio/start_bell.wav"), playing())
    }

    @Test
    fun pujaWithoutChainPostsItsCompletionAndStops() {
        AlarmConfigStore.save(app, MorningAlarmConfig(autoMeditationAfterPuja = false))
        stage("puja")
        assertEquals(asset("data/audio/pandita/pandita-morning-5.mp3"), playing())
        pass(91)
        // With no variant saved, the default "5" recording plays, and the completion
        // notification's title carries that variant.
        assertTrue(notifications.getNotification(4422).extras.getString("android.title")!!.contains("5계"))
        assertTrue(stopped())
    }

    @Test
    fun wakeRingsVibratesAndTimesOutAfterThreeMinutes() {
        AlarmConfigStore.save(app, MorningAlarmConfig(enabled = true))
        stage("wake")
        assertTrue(service.mediaPlayer!!.isPlaying)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // At 170 s the service still runs and by 181 s it has stopped, so the three-minute timeout
        // falls between the two checks.
        pass(170)
        assertFalse(stopped())
        pass(11)
        assertTrue(stopped())
        assertNull(MorningAlarmService.getSnapshot())
    }

    @Test
    fun countdownMeditationEndsWithEndBellNoticeAndOutcome() {
        AlarmConfigStore.save(app, MorningAlarmConfig(meditationMode = "countdown", meditationMinutes = 1))
        stage("meditation")
        pass(30)
        // In the one-minute countdown, 30 s remain after 30 s. At 60 s the end bell plays, and 3 s
        // later the completion notice is posted and the service has stopped.
        assertEquals(30, MorningAlarmService.getSnapshot()!!.meditationRemainingSec)
        pass(30)
        assertEquals(asset("data/audio/end_bell.wav"), playing())
        pass(3)
        assertTrue(notifications.getNotification(4422) != null && stopped())
        assertEquals("completed:meditation", MorningAlarmService.consumeBackgroundPracticeOutcome())
    }

    @Test
    fun openMeditationRingsEachElapsedHourAndPauseHoldsTheCount() {
        AlarmConfigStore.save(app, MorningAlarmConfig(meditationMode = "free", meditationBellMode = "elapsed"))
        stage("meditation")
        pass(3)
        command(MorningAlarmService.togglePauseIntent(app))
        // While paused for 600 s, the elapsed count holds at the 3 s reached before the pause.
        pass(600)
        assertTrue(MorningAlarmService.getSnapshot()!!.isPaused)
        assertEquals(3, MorningAlarmService.getSnapshot()!!.meditationElapsedSec)
        command(MorningAlarmService.togglePauseIntent(app))
        // The 3 s before the pause plus 3597 s after it make 3600 s, one hour, when the interval
        // bell sounds.
        pass(3597)
        assertEquals(asset("data/audio/interval_bell.wav"), playing())
        assertEquals(3600, MorningAlarmService.getSnapshot()!!.meditationElapsedSec)
    }

    @Test
    fun dailySatiDeliversCuesAndAdvancesSteps() {
        start(MorningAlarmService.handoffDailySatiIntent(app, "walk", "normal", 0, 5, 0))
        pass(5)
        assertEquals(asset("data/audio/interval_bell.wav"), playing())
        val snapshot = MorningAlarmService.getSnapshot()!!
        assertEquals(1, snapshot.satiStepIdx)
        assertEquals(180, snapshot.satiRemainingSec)
        assertEquals(1, snapshot.satiCueIdx)
        pass(3)
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine never initialises by itself; calling its listener with SUCCESS lets
        // the queued text be spoken.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        pass(1)
        assertEquals(PracticeRuntimeConstants.get(app).satiCuesFor("walk")[0], shadowOf(engine).lastSpokenText)
    }

    @Test
    fun preReminderAlertsSpeaksAndStopsAfterSpeaking() {
        AlarmConfigStore.save(app, MorningAlarmConfig(pujaScheduleEnabled = true, pujaPreReminderEnabled = true, pujaPreReminderMinutes = 15))
        stage("puja_pre")
        val alert = notifications.getNotification(MorningAlarmScheduler.PRE_PUJA_NOTIFICATION_ID)
        assertTrue(alert.extras.getString("android.title")!!.contains("15분 전"))
        assertEquals(asset("data/audio/interval_bell.wav"), playing())
        pass(3)
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        pass(1)
        assertTrue(shadowOf(engine).lastSpokenText.startsWith("아침예불 15분 전"))
        // Nothing follows the reminder, so the service stops once it has spoken.
        assertTrue(stopped())
    }

    @Test
    fun notificationStopRecordsTheStoppedStage() {
        stage("meditation")
        command(MorningAlarmService.userNotificationStopIntent(app))
        assertEquals("stopped:meditation", MorningAlarmService.consumeBackgroundPracticeOutcome())
        assertNull(MorningAlarmService.getSnapshot())
        assertTrue(stopped())
    }
}
