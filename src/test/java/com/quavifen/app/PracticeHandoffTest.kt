package com.quavifen.app

import com.quavifen.app.alarm.AlarmConfigStore
import com.quavifen.app.alarm.MorningAlarmConfig
import com.quavifen.app.alarm.MorningAlarmService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PracticeHandoffTest {
    private fun handedOver(timerJson: String): android.content.Intent? {
        MorningAlarmService.stop(app)
        val controller = launchMain()
        controller.get().bridge().setActivePracticeTimerState(timerJson)
        shadowOf(app).clearStartedServices()
        controller.pause()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun pausingHandsARunningSittingTimerToTheServiceAndResumeBringsItBack() {
        val now = System.currentTimeMillis()
        val intent = handedOver(
            """{"type":"sitting","medMode":"countdown","medMinutes":20,"bellMode":"elapsed","elapsedSec":300,"remainingSec":900,"updatedAtMs":${now - 10_000}}"""
        )!!
        assertEquals("meditation", intent.getStringExtra("extra_stage"))
        assertTrue(intent.getBooleanExtra("extra_resume_mode", false))
        assertEquals(310, intent.getIntExtra("extra_initial_elapsed_sec", 0))
        assertEquals(890, intent.getIntExtra("extra_initial_remaining_sec", 0))

        // The service runs the handed-over timer; back in front, the page gets its state.
        Robolectric.buildService(MorningAlarmService::class.java, intent).create().startCommand(0, 1)
        val controller = launchMain()
        val activity = controller.get()
        activity.pageLoaded()
        val payload = activity.lastAlarmPayload()
        assertTrue(payload.getBoolean("fromBackgroundService"))
        assertEquals("meditation", payload.getString("stage"))
        assertEquals(890, payload.getInt("meditationRemainingSec"))
        assertEquals("elapsed", payload.getString("meditationBellMode"))

        activity.bridge().stopBackgroundPlayback()
        assertNull(MorningAlarmService.getSnapshot())
    }

    @Test
    fun theServiceNotificationBringsBackTheSittingsOwnBellMode() {
        val intent = handedOver(
            """{"type":"sitting","medMode":"free","medMinutes":0,"bellMode":"clock","elapsedSec":60,"remainingSec":0,"updatedAtMs":${System.currentTimeMillis()}}"""
        )!!
        AlarmConfigStore.save(app, MorningAlarmConfig(meditationBellMode = "elapsed"))
        val service = Robolectric.buildService(MorningAlarmService::class.java, intent).create().startCommand(0, 1)
        val tapped = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent
        val activity = launchMain { putExtras(tapped) }.get()
        activity.pageLoaded()
        assertEquals("clock", activity.lastAlarmPayload().getString("meditationBellMode"))
        activity.bridge().stopBackgroundPlayback()
    }

    @Test
    fun pausingHandsDailySatiToTheService() {
        val intent = handedOver(
            """{"type":"daily_sati","satiMode":"sit","satiLevel":"bell","stepIdx":9,"remainingSec":42,"cueIdx":3,"updatedAtMs":${System.currentTimeMillis()}}"""
        )!!
        assertEquals("daily_sati", intent.getStringExtra("extra_stage"))
        assertEquals("sit", intent.getStringExtra("extra_sati_mode"))
        assertEquals(4, intent.getIntExtra("extra_sati_step_idx", 0))
        assertEquals(42, intent.getIntExtra("extra_sati_remaining_sec", 0))
        assertEquals(3, intent.getIntExtra("extra_sati_cue_idx", 0))
    }

    @Test
    fun noTimerOrAnEmptyOneHandsNothingOver() {
        assertNull(handedOver(""))
        assertNull(handedOver("""{"type":"other"}"""))
    }
}
