/*
 * Drives the alarm settings through the page bridge, then checks what the platform's alarm and
 * notification shadows hold. The first test saves a config and reads back the armed alarms, the
 * stored JSON and the status JSON. It then saves a second config to show that alarms of
 * switched-off stages are cancelled. The second test starts a sounding wake stage and dismisses it
 * through the bridge.
 */
package com.quavifen.app.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import com.quavifen.app.app
import com.quavifen.app.bridge
import com.quavifen.app.launchMain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmSettingsTest {
    /** Armed stage alarms by broadcast action, with the hour and minute they fire at. */
    private fun armed(): Map<String, Pair<Int, Int>> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.associate { alarm ->
            val cal = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
            // Everything up to the last dot of the action is dropped, so each alarm is keyed by
            // its bare ACTION_ name. Its time is read in the default time zone.
            shadowOf(alarm.operation).savedIntent.action!!.substringAfterLast('.') to
                (cal.get(Calendar.HOUR_OF_DAY) to cal.get(Calendar.MINUTE))
        }

    @Test
    fun savingArmsEnabledStagesAndPreRemindersAcrossMidnight() {
        val bridge = launchMain().get().bridge()
        // Before any save, the stored config is the empty string.
        assertEquals("", bridge.loadAlarmConfig())
        assertTrue(bridge.saveAlarmConfig(
            """{"enabled":true,"hour":4,"minute":30,"pujaScheduleEnabled":true,"pujaHour":0,"pujaMinute":10,
               "pujaPreReminderEnabled":true,"pujaPreReminderMinutes":30,"meditationPreReminderEnabled":true}"""
        ))
        // The pre-reminder fires 30 minutes before the 00:10 stage, so it lands at 23:40 of the
        // day before. The meditation pre-reminder flag arms nothing on its own, because no
        // meditation stage is enabled.
        assertEquals(
            mapOf(
                "ACTION_MORNING_ALARM" to (4 to 30),
                "ACTION_MORNING_PUJA_SCHEDULE" to (0 to 10),
                "ACTION_MORNING_PUJA_PRE_REMINDER" to (23 to 40),
            ),
            armed()
        )
        val saved = JSONObject(bridge.loadAlarmConfig())
        assertEquals(30, saved.getInt("pujaPreReminderMinutes"))
        // pujaVariant was not in the saved JSON but comes back as "5", so a save fills in
        // defaults.
        assertEquals("5", saved.getString("pujaVariant"))

        val status = JSONObject(bridge.getAlarmScheduleStatus())
        assertTrue(status.getLong("pujaPreNextMillis") > 0)
        assertEquals(0L, status.getLong("meditationPreNextMillis"))
        assertTrue(JSONObject(bridge.getAlarmPermissionStatus()).has("exactAlarm"))

        // Switching stages off cancels their alarms.
        assertTrue(bridge.saveAlarmConfig("""{"enabled":false,"meditationScheduleEnabled":true,"meditationHour":21,"meditationMinute":5}"""))
        // The second config names no puja key, and the puja alarms are gone, so a save replaces
        // the whole config rather than merging into it.
        assertEquals(mapOf("ACTION_MEDITATION_SCHEDULE" to (21 to 5)), armed())
        // Input that does not parse is refused with false.
        assertFalse(bridge.saveAlarmConfig("not json"))
    }

    @Test
    fun dismissStopsTheSoundingAlert() {
        val bridge = launchMain().get().bridge()
        // startCommand runs the start intent, so the wake stage is sounding and its notification
        // is posted before the dismiss.
        Robolectric.buildService(
            MorningAlarmService::class.java,
            MorningAlarmService.startStageIntent(app, "wake", 5, 0)
        ).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("wake", MorningAlarmService.getSnapshot()!!.stage)
        assertNotNull(notifications.getNotification(MorningAlarmScheduler.ALARM_NOTIFICATION_ID))
        bridge.dismissMorningAlarm()
        assertNull(MorningAlarmService.getSnapshot())
        assertNull(notifications.getNotification(MorningAlarmScheduler.ALARM_NOTIFICATION_ID))
        assertEquals(MorningAlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
