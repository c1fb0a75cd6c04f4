/*
 * Sends the scheduler's broadcasts to the app and checks how the receiver reacts. It re-arms a
 * fired stage for the next day, starts the alarm service for that stage, hands the stage to
 * MainActivity when it is in front, ignores switched-off stages and re-arms the saved schedule
 * after boot. Each test starts with the activity paused and the started-services list cleared, so
 * every result comes only from the broadcast under test.
 */
package com.quavifen.app.alarm

import android.app.AlarmManager
import android.content.Intent
import com.quavifen.app.MainActivity
import com.quavifen.app.app
import com.quavifen.app.idleMain
import com.quavifen.app.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MorningAlarmReceiverTest {
    /**
     * This is a getter, so each use reads the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun appInBackground() {
        // Another test may have left MainActivity in front (its foreground flag is process-wide).
        launchMain().pause()
        shadowOf(app).clearStartedServices()
    }

    private fun broadcast(action: String) {
        // setPackage lets this implicit broadcast reach the app's own receiver. idleMain then runs
        // the receiver and whatever it posts to the main looper before the assertions.
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
        idleMain()
    }

    @Test
    fun stageBroadcastReArmsTomorrowAndStartsTheServiceForItsStage() {
        AlarmConfigStore.save(app, MorningAlarmConfig(meditationScheduleEnabled = true, meditationHour = 6, meditationMinute = 0,
            meditationPreReminderEnabled = true, meditationPreReminderMinutes = 20))
        val now = System.currentTimeMillis()
        broadcast(MorningAlarmScheduler.ACTION_MEDITATION_PRE_REMINDER)
        val rearmed = alarms.scheduledAlarms.single()
        assertEquals(MorningAlarmScheduler.ACTION_MEDITATION_PRE_REMINDER, shadowOf(rearmed.operation).savedIntent.action)
        // The pre-reminder sits 20 minutes before the 06:00 stage, so the re-armed alarm is the
        // next 05:40 after now.
        assertEquals(MorningAlarmScheduler.computeNextDailyRescheduleMillis(now, 5, 40), rearmed.triggerAtTime)
        val started = shadowOf(app).nextStartedService
        assertEquals(MorningAlarmService::class.java.name, started.component!!.className)
        assertEquals("meditation_pre", started.getStringExtra("extra_stage"))
        // The service and notifications show the stage's own time, not the reminder's.
        assertEquals(6, started.getIntExtra("extra_hour", -1))
    }

    @Test
    fun switchedOffStageDoesNothing() {
        AlarmConfigStore.save(app, MorningAlarmConfig(pujaScheduleEnabled = false))
        broadcast(MorningAlarmScheduler.ACTION_MORNING_PUJA_SCHEDULE)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun withTheAppInFrontTheStageGoesToTheActivity() {
        AlarmConfigStore.save(app, MorningAlarmConfig(pujaScheduleEnabled = true, pujaHour = 5, pujaMinute = 20))
        launchMain()
        // Clears the start made by launchMain, so the next started activity is the one the
        // broadcast caused.
        shadowOf(app).clearNextStartedActivities()
        broadcast(MorningAlarmScheduler.ACTION_MORNING_PUJA_SCHEDULE)
        val launched = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, launched.component!!.className)
        assertTrue(launched.getBooleanExtra("alarm_triggered", false))
        assertEquals("puja", launched.getStringExtra("alarm_stage"))
        // Handing the stage to the activity also stops the alarm service.
        assertEquals(MorningAlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun bootReArmsTheSavedScheduleAndDismissStopsTheAlert() {
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        // With no config saved, boot arms nothing.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        AlarmConfigStore.save(app, MorningAlarmConfig(enabled = true, hour = 4, minute = 50))
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(MorningAlarmScheduler.ACTION_MORNING_ALARM, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.action)

        broadcast(MorningAlarmScheduler.ACTION_DISMISS_MORNING_ALARM)
        assertEquals(MorningAlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
