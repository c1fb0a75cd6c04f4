package com.quavifen.app.alarm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class AlarmRulesTest {
    private fun at(day: Int, hour: Int, minute: Int, second: Int = 0): Long =
        Calendar.getInstance().apply {
            clear()
            set(2026, Calendar.MARCH, day, hour, minute, second)
        }.timeInMillis

    @Test
    fun normalizedClampsRangesAndMapsUnknownModes() {
        val c = MorningAlarmConfig(
            hour = 25, minute = -3, pujaVariant = "7", meditationMode = "x", meditationMinutes = 0,
            meditationBellMode = "elapsed", pujaPreReminderMinutes = 500, meditationPreReminderMinutes = 0
        ).normalized()
        assertEquals(23, c.hour)
        assertEquals(0, c.minute)
        assertEquals("5", c.pujaVariant)
        assertEquals("free", c.meditationMode)
        assertEquals(1, c.meditationMinutes)
        assertEquals("elapsed", c.meditationBellMode)
        assertEquals(120, c.pujaPreReminderMinutes)
        assertEquals(1, c.meditationPreReminderMinutes)
        assertEquals("8", MorningAlarmConfig(pujaVariant = "8").normalized().pujaVariant)
    }

    @Test
    fun configJsonRoundTripsAndRejectsGarbage() {
        val c = MorningAlarmConfig(enabled = true, hour = 4, pujaScheduleEnabled = true, meditationMode = "countdown")
        assertEquals(c, MorningAlarmConfig.fromJsonOrNull(c.toJson()))
        assertNull(MorningAlarmConfig.fromJsonOrNull(" "))
        assertNull(MorningAlarmConfig.fromJsonOrNull("not json"))
        assertEquals(MorningAlarmConfig(), MorningAlarmConfig.fromJson(null))
        assertTrue(MorningAlarmConfig(autoMorningPuja = true).shouldAutoStartPujaOnWake())
        assertFalse(MorningAlarmConfig(autoMorningPuja = true, pujaScheduleEnabled = true).shouldAutoStartPujaOnWake())
        assertFalse(MorningAlarmConfig(meditationScheduleEnabled = true).shouldChainMeditationAfterPuja())
    }

    @Test
    fun nextTriggerIsTodayUntilTheMinuteHasComeThenTomorrow() {
        assertEquals(at(10, 7, 0), MorningAlarmScheduler.computeNextTriggerMillis(at(10, 6, 59, 58), 7, 0))
        assertEquals(at(11, 7, 0), MorningAlarmScheduler.computeNextTriggerMillis(at(10, 7, 0) + 500, 7, 0))
        assertEquals(at(11, 5, 0), MorningAlarmScheduler.computeNextTriggerMillis(at(10, 22, 0), 5, 0))
    }

    @Test
    fun dailyRescheduleSkipsTheAlarmThatJustFiredOrIsDueSoon() {
        assertEquals(at(11, 6, 0), MorningAlarmScheduler.computeNextDailyRescheduleMillis(at(10, 6, 0, 10), 6, 0))
        assertEquals(at(11, 6, 0), MorningAlarmScheduler.computeNextDailyRescheduleMillis(at(10, 5, 58), 6, 0))
        assertEquals(at(10, 9, 0), MorningAlarmScheduler.computeNextDailyRescheduleMillis(at(10, 6, 0), 9, 0))
    }

    @Test
    fun preReminderShiftsAcrossMidnightAndClampsTheOffset() {
        assertEquals(23 to 40, MorningAlarmScheduler.computePreReminderHourMinute(0, 10, 30))
        assertEquals(5 to 10, MorningAlarmScheduler.computePreReminderHourMinute(5, 20, 10))
        assertEquals(3 to 20, MorningAlarmScheduler.computePreReminderHourMinute(5, 20, 999))
        assertEquals(5 to 19, MorningAlarmScheduler.computePreReminderHourMinute(5, 20, 0))
    }

    @Test
    fun hourlyChimeFiresOncePerHourAndAnnouncesClockTime() {
        assertTrue(MorningAlarmScheduler.shouldTriggerClockHourlyChime(0, 5, "2026-69-6", ""))
        assertFalse(MorningAlarmScheduler.shouldTriggerClockHourlyChime(0, 6, "2026-69-6", "2026-69-6"))
        assertFalse(MorningAlarmScheduler.shouldTriggerClockHourlyChime(1, 0, "2026-69-6", ""))
        assertFalse(MorningAlarmScheduler.shouldTriggerClockHourlyChime(0, 0, " ", ""))
        assertEquals("오전 12시", MorningAlarmScheduler.buildHourlyBellAnnouncement("clock", 0, 1))
        assertEquals("오후 12시", MorningAlarmScheduler.buildHourlyBellAnnouncement("clock", 12, 1))
        assertEquals("오후 3시", MorningAlarmScheduler.buildHourlyBellAnnouncement("clock", 15, 2))
        assertEquals("오후 11시", MorningAlarmScheduler.buildHourlyBellAnnouncement("clock", 30, 2))
        assertEquals("", MorningAlarmScheduler.buildHourlyBellAnnouncement("elapsed", 15, 2))
        assertEquals(0.75f, MorningAlarmScheduler.computeBellFadeGain(0.25f))
        assertEquals(0f, MorningAlarmScheduler.computeBellFadeGain(2f))
    }
}
