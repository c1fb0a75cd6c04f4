/*
 * Schedules the app's daily alarms for five stages (wake, morning puja, meditation, and optional
 * pre-reminders before the last two) through AlarmManager, each firing a broadcast to
 * MorningAlarmReceiver, and gathers the time arithmetic, permission checks, settings intents and
 * notification channels those alarms rely on. The main path is applyConfig, which saves through
 * AlarmConfigStore and passes the saved config to scheduleNext; scheduleNext works out each
 * stage's hour and minute and hands it to scheduleOrCancelStage, which arms or cancels one
 * PendingIntent per stage. Every stage is keyed by its own action and request code, so
 * rescheduling a stage replaces its earlier alarm instead of adding a second one.
 * getScheduleStatusJson and getPermissionStatusJson report the same configuration and permission
 * checks as JSON, and dismissActiveAlert stops whatever alert is currently sounding.
 */
package com.quavifen.app.alarm

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.quavifen.app.MainActivity
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONObject

/**
 * 통합 알람 스케줄러 — 기상 / 아침예불 / 명상 단계별 AlarmClock 예약.
 */
object MorningAlarmScheduler {
    private const val TAG = "MorningAlarmScheduler"

    /**
     * String identifiers for the stages, kept separate from the broadcast action strings below.
     */
    const val STAGE_WAKE = "wake"
    const val STAGE_PUJA = "puja"
    const val STAGE_MEDITATION = "meditation"
    const val STAGE_PUJA_PRE = "puja_pre"
    const val STAGE_MEDITATION_PRE = "meditation_pre"
    const val STAGE_DAILY_SATI = "daily_sati"

    /**
     * These bell timings are computed on every access from PracticeRuntimeConstants, not cached in
     * this object, so each read returns whatever that source supplies at that moment.
     */
    val BELL_CHIME_HOLD_MS: Long
        get() = PracticeRuntimeConstants.get().bellHoldMs
    val BELL_CHIME_STOP_FADE_MS: Long
        get() = PracticeRuntimeConstants.get().bellStopFadeMs
    val BELL_CHIME_TOTAL_MS: Long
        get() = PracticeRuntimeConstants.get().bellTotalMs

    /**
     * Linear fade-out gain: progress is clamped to 0..1 and inverted, so 0 gives full gain 1.0,
     * 0.25 gives 0.75, and any progress of 1 or more gives silence.
     */
    fun computeBellFadeGain(progress: Float): Float {
        val p = progress.coerceIn(0f, 1f)
        return (1f - p).coerceIn(0f, 1f)
    }

    const val ALARM_NOTIFICATION_ID = 4402

    /**
     * Request codes, together with the action string, identify each stage's PendingIntent. Two
     * stages must not share both, or scheduling one would overwrite or cancel the other.
     */
    const val WAKE_REQUEST_CODE = 4401
    const val PUJA_REQUEST_CODE = 4404
    const val MEDITATION_REQUEST_CODE = 4405
    const val PUJA_PRE_REQUEST_CODE = 4406
    const val MEDITATION_PRE_REQUEST_CODE = 4407

    /**
     * The three channel IDs carry version suffixes. ensureNotificationChannel never updates a
     * channel that already exists, so changed channel settings only take effect under a new ID.
     */
    const val ALARM_CHANNEL_ID = "quavifen_morning_alarm_v3"
    /** 무음 채널 — 백그라운드 예불·명상 재생용. */
    const val PLAYBACK_CHANNEL_ID = "quavifen_alarm_playback_v1"
    /** TTS·예불 재생 중 알림창 제어 버튼용 채널. */
    const val TTS_PLAYBACK_CHANNEL_ID = "quavifen_tts_playback_v2"
    const val ACTION_MORNING_ALARM = "com.quavifen.app.ACTION_MORNING_ALARM"
    const val ACTION_DISMISS_MORNING_ALARM = "com.quavifen.app.ACTION_DISMISS_MORNING_ALARM"

    const val ACTION_MORNING_PUJA_SCHEDULE = "com.quavifen.app.ACTION_MORNING_PUJA_SCHEDULE"
    const val ACTION_MEDITATION_SCHEDULE = "com.quavifen.app.ACTION_MEDITATION_SCHEDULE"
    const val ACTION_MORNING_PUJA_PRE_REMINDER = "com.quavifen.app.ACTION_MORNING_PUJA_PRE_REMINDER"
    const val ACTION_MEDITATION_PRE_REMINDER = "com.quavifen.app.ACTION_MEDITATION_PRE_REMINDER"

    /**
     * Request code for the PendingIntent that opens MainActivity. All stages share it, so with
     * FLAG_UPDATE_CURRENT they reuse a single PendingIntent.
     */
    private const val SHOW_INTENT_REQUEST_CODE = 4403
    /** 예불·명상 사전 알림 ID */
    const val PRE_PUJA_NOTIFICATION_ID = ALARM_NOTIFICATION_ID + 6
    /**
     * These work out to 4408 and 4409, so the pre-reminders post separate notifications from the
     * main alarm (4402) and do not replace it.
     */
    const val PRE_MEDITATION_NOTIFICATION_ID = ALARM_NOTIFICATION_ID + 7

    /** 정확한 알람 예약 가능 여부 (API 31 미만은 항상 true) */
    fun canScheduleExactAlarms(context: Context): Boolean {
        // Exact-alarm permission only exists from API 31 on. If AlarmManager cannot be obtained,
        // the result is false, which makes scheduling use the inexact path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        return am.canScheduleExactAlarms()
    }

    fun hasPostNotificationsPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older systems it is
        // treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun canUseFullScreenIntent(context: Context): Boolean {
        // The full-screen intent permission can only be revoked from API 34 on; below that this
        // always returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        val nm = context.getSystemService(NotificationManager::class.java) ?: return false
        return nm.canUseFullScreenIntent()
    }

    /** 배터리 최적화 제외 상태면 true. */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // If PowerManager is unavailable, this returns true, so the status JSON does not report a
        // restriction it cannot confirm.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun canDrawOverlays(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    fun buildHourlyBellAnnouncement(
        bellMode: String,
        clockHour: Int,
        elapsedHours: Int,
    ): String {
        // In "elapsed" mode no clock-time phrase is spoken, so the result is an empty string.
        if (bellMode == "elapsed") {
            return ""
        }
        // Converts a 24-hour hour into a Korean 12-hour phrase. For example, 0 gives "오전 12시", 12
        // gives "오후 12시" and 15 gives "오후 3시". Out-of-range hours are clamped first, so 30 is read
        // as 23.
        val hour = clockHour.coerceIn(0, 23)
        val meridiem = if (hour < 12) "오전" else "오후"
        val hour12 = when (val v = hour % 12) {
            0 -> 12
            else -> v
        }
        return "$meridiem ${hour12}시"
    }

    /** 사운드 모드 볼륨 배율 (0.5 또는 1.0). */
    fun getSoundVolumeScale(context: Context): Float {
        // Only two volume levels exist. Any stored value at or below 0.55 reads as 0.5, and a
        // missing key defaults to 1.0.
        val sp = context.getSharedPreferences("quavifen_ui_prefs", Context.MODE_PRIVATE)
        val raw = sp.getFloat("sound_volume_scale", 1.0f)
        return if (raw <= 0.55f) 0.5f else 1.0f
    }

    fun setSoundVolumeScale(context: Context, scale: Float): Float {
        // Uses the same 0.55 threshold as getSoundVolumeScale, so the value stored always reads
        // back unchanged. The normalized value is returned so the caller can show what was
        // actually saved.
        val normalized = if (scale <= 0.55f) 0.5f else 1.0f
        context.getSharedPreferences("quavifen_ui_prefs", Context.MODE_PRIVATE)
            .edit()
            .putFloat("sound_volume_scale", normalized)
            .apply()
        return normalized
    }

    /** 방금 울린 알람을 재예약할 때 같은 시각이 곧 다시 잡히면 다음 날로 넘긴다. */
    fun computeNextDailyRescheduleMillis(nowMillis: Long, hour: Int, minute: Int): Long {
        // Looks 65 seconds past now, so an alarm firing at its own minute (now 06:00:10 for 06:00)
        // moves to tomorrow instead of matching the current minute again.
        val candidate = computeNextTriggerMillis(
            nowMillis + 65_000L,
            hour,
            minute,
        )
        val cal = Calendar.getInstance()
        cal.timeInMillis = candidate
        // Handles a candidate that still lands within 15 minutes, such as a reschedule made just
        // before the set time. Example for 06:00: now 05:58:00 plus 65 s is 05:59:05, so the
        // candidate is today's 06:00, two minutes away. todayPrep is also today's 06:00, the gap
        // is 0, which is within 5 minutes, so one day is added and tomorrow's 06:00 is returned.
        val dueSoon = candidate <= nowMillis + TimeUnit.MINUTES.toMillis(15)
        val veryDue = dueSoon && (candidate - nowMillis) < TimeUnit.HOURS.toMillis(23)
        if (veryDue) {
            val todayPrep = Calendar.getInstance().apply {
                timeInMillis = nowMillis
                set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
                set(Calendar.MINUTE, minute.coerceIn(0, 59))
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            if (abs(cal.timeInMillis - todayPrep) <= TimeUnit.MINUTES.toMillis(5)) {
                // DAY_OF_YEAR addition keeps the wall-clock hour and minute, and Calendar rolls
                // over month and year boundaries.
                cal.add(Calendar.DAY_OF_YEAR, 1)
                return cal.timeInMillis
            }
        }
        return candidate
    }

    fun computePreReminderHourMinute(hour: Int, minute: Int, offsetMinutes: Int): Pair<Int, Int> {
        // The offset is clamped to 1..120 minutes. The double modulo keeps the result in 0..1439
        // when the subtraction crosses midnight. Example: 00:10 with a 30-minute offset gives 10 −
        // 30 = −20, then −20 % 1440 = −20, +1440 = 1420, % 1440 = 1420, which is 23:40 the
        // previous evening.
        val offset = offsetMinutes.coerceIn(1, 120)
        val total = ((hour.coerceIn(0, 23) * 60 + minute.coerceIn(0, 59) - offset) % (24 * 60) + (24 * 60)) % (24 * 60)
        return Pair(total / 60, total % 60)
    }

    fun computeNextTriggerMillis(nowMillis: Long, hour: Int, minute: Int): Long {
        // Both calendars use the device's default time zone, so the result follows local
        // wall-clock time.
        val now = Calendar.getInstance().apply { timeInMillis = nowMillis }
        val target = Calendar.getInstance().apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
            set(Calendar.MINUTE, minute.coerceIn(0, 59))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A target at or within one second after now is treated as already passed. Example: now
        // 07:00:00.500 with 07:00 moves to tomorrow 07:00, while now 06:59:58 keeps today's 07:00.
        // The result is therefore always more than one second ahead.
        if (target.timeInMillis <= now.timeInMillis + 1_000L) {
            target.add(Calendar.DAY_OF_YEAR, 1)
        }
        return target.timeInMillis
    }

    /** 시각이 XX:00:XX일 때 시간당 1회만 true. */
    fun shouldTriggerClockHourlyChime(
        minute: Int,
        second: Int,
        hourKey: String,
        lastFiredHourKey: String,
    ): Boolean {
        // This is meant to be polled, possibly many times during minute 0. Once the caller records
        // hourKey as lastFiredHourKey, later polls in the same hour return false. A blank hourKey
        // never fires.
        return minute == 0 &&
            second in 0..59 &&
            hourKey.isNotBlank() &&
            hourKey != lastFiredHourKey
    }

    fun getScheduleStatusJson(context: Context, nowMillis: Long = System.currentTimeMillis()): String {
        val cfg = AlarmConfigStore.load(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // nextAlarmClock is the system's next AlarmClock for the user and is not limited to this
        // app's stages. It is 0 when none is set or AlarmManager is unavailable.
        val nextAlarmClock = alarmManager?.nextAlarmClock?.triggerTime ?: 0L
        return JSONObject().apply {
            put("exactAlarm", canScheduleExactAlarms(context))
            put("notifications", hasPostNotificationsPermission(context))
            put("fullScreenIntent", canUseFullScreenIntent(context))
            put("batteryUnrestricted", isIgnoringBatteryOptimizations(context))
            put("overlay", canDrawOverlays(context))
            put("nextAlarmClockMillis", nextAlarmClock)
            put("wakeEnabled", cfg.enabled)
            // These next-trigger times are recomputed from the saved config and now, not read back
            // from AlarmManager, so they show what would be scheduled. Disabled stages report 0.
            put("wakeNextMillis", if (cfg.enabled) computeNextTriggerMillis(nowMillis, cfg.hour, cfg.minute) else 0L)
            put("pujaEnabled", cfg.pujaScheduleEnabled)
            put(
                "pujaNextMillis",
                if (cfg.pujaScheduleEnabled) {
                    computeNextTriggerMillis(nowMillis, cfg.pujaHour, cfg.pujaMinute)
                } else {
                    0L
                },
            )
            // A pre-reminder counts as enabled only when its parent stage is also enabled, the
            // same condition scheduleNext uses.
            put("pujaPreEnabled", cfg.pujaScheduleEnabled && cfg.pujaPreReminderEnabled)
            if (cfg.pujaScheduleEnabled && cfg.pujaPreReminderEnabled) {
                val pre = computePreReminderHourMinute(cfg.pujaHour, cfg.pujaMinute, cfg.pujaPreReminderMinutes)
                put("pujaPreNextMillis", computeNextTriggerMillis(nowMillis, pre.first, pre.second))
            } else {
                put("pujaPreNextMillis", 0L)
            }
            put("meditationEnabled", cfg.meditationScheduleEnabled)
            put(
                "meditationNextMillis",
                if (cfg.meditationScheduleEnabled) {
                    computeNextTriggerMillis(nowMillis, cfg.meditationHour, cfg.meditationMinute)
                } else {
                    0L
                },
            )
            put("meditationPreEnabled", cfg.meditationScheduleEnabled && cfg.meditationPreReminderEnabled)
            if (cfg.meditationScheduleEnabled && cfg.meditationPreReminderEnabled) {
                val pre =
                    computePreReminderHourMinute(
                        cfg.meditationHour,
                        cfg.meditationMinute,
                        cfg.meditationPreReminderMinutes,
                    )
                put(
                    "meditationPreNextMillis",
                    computeNextTriggerMillis(nowMillis, pre.first, pre.second),
                )
            } else {
                put("meditationPreNextMillis", 0L)
            }
        }.toString()
    }

    /**
     * Reports the same five checks as getScheduleStatusJson, without reading the stored config.
     */
    fun getPermissionStatusJson(context: Context): String {
        return JSONObject().apply {
            put("exactAlarm", canScheduleExactAlarms(context))
            put("notifications", hasPostNotificationsPermission(context))
            put("fullScreenIntent", canUseFullScreenIntent(context))
            put("batteryUnrestricted", isIgnoringBatteryOptimizations(context))
            put("overlay", canDrawOverlays(context))
        }.toString()
    }

    fun buildOverlaySettingsIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "package:${context.packageName}".toUri(),
        ).apply {
            // NEW_TASK is required because these intents may be started from a non-activity
            // Context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun buildExactAlarmSettingsIntent(context: Context): Intent {
        // The exact-alarm request screen exists only from API 31; older systems get the app's
        // details page instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                "package:${context.packageName}".toUri(),
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        } else {
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                "package:${context.packageName}".toUri(),
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        }
    }

    fun buildFullScreenIntentSettingsIntent(context: Context): Intent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                "package:${context.packageName}".toUri(),
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        } else {
            // Below API 34 there is no separate full-screen-intent screen, so the app's
            // notification settings are opened instead.
            buildNotificationSettingsIntent(context)
        }
    }

    fun buildNotificationSettingsIntent(context: Context): Intent {
        return Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun buildIgnoreBatteryOptimizationIntent(context: Context): Intent {
        return Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "package:${context.packageName}".toUri(),
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }

    /**
     * Each channel is created only if it is missing, so calling this repeatedly is harmless, but
     * existing channels keep their old settings.
     */
    fun ensureNotificationChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(ALARM_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                ALARM_CHANNEL_ID,
                "아침 수행 알람",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "매일 설정한 시각에 기상 알람 및 수행 시작 알림을 울립니다."
                // The alarm channel has no sound of its own; only vibration and high importance
                // come from the channel.
                setSound(null, null)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(channel)
        }
        if (nm.getNotificationChannel(PLAYBACK_CHANNEL_ID) == null) {
            val playback = NotificationChannel(
                PLAYBACK_CHANNEL_ID,
                "백그라운드 예불 · 명상 재생",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "앱이 닫혀 있을 때 아침예불 원음과 좌선 명상 타이머를 유지합니다."
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(playback)
        }
        if (nm.getNotificationChannel(TTS_PLAYBACK_CHANNEL_ID) == null) {
            val tts = NotificationChannel(
                TTS_PLAYBACK_CHANNEL_ID,
                "낭독 · 예불 재생 제어",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "TTS 및 예불 독송 중 상단 알림창에 일시정지·재생·정지 버튼을 표시합니다."
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(tts)
        }
    }

    /**
     * The config is saved first, and scheduling uses the value that save returns. A later
     * scheduleNext call that loads the config by default therefore sees the same values.
     */
    fun applyConfig(
        context: Context,
        config: MorningAlarmConfig,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        val cfg = AlarmConfigStore.save(context, config)
        Log.i(
            TAG,
            "applyConfig wake=${cfg.enabled}(${cfg.hour}:${cfg.minute}) " +
                "puja=${cfg.pujaScheduleEnabled}(${cfg.pujaHour}:${cfg.pujaMinute}) " +
                "med=${cfg.meditationScheduleEnabled}(${cfg.meditationHour}:${cfg.meditationMinute}) " +
                "variant=${cfg.pujaVariant}",
        )
        return scheduleNext(context, cfg, nowMillis)
    }

    /**
     * All five stage results are computed before being combined, so every stage is scheduled or
     * cancelled even when an earlier one fails. The return value is true only if all five succeed.
     */
    fun scheduleNext(
        context: Context,
        config: MorningAlarmConfig = AlarmConfigStore.load(context),
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        val wakeOk = scheduleOrCancelStage(
            context = context,
            actionName = ACTION_MORNING_ALARM,
            requestCode = WAKE_REQUEST_CODE,
            stageEnabled = config.enabled,
            hour = config.hour,
            minute = config.minute,
            nowMillis = nowMillis,
        )
        val pujaOk = scheduleOrCancelStage(
            context = context,
            actionName = ACTION_MORNING_PUJA_SCHEDULE,
            requestCode = PUJA_REQUEST_CODE,
            stageEnabled = config.pujaScheduleEnabled,
            hour = config.pujaHour,
            minute = config.pujaMinute,
            nowMillis = nowMillis,
        )
        val medOk = scheduleOrCancelStage(
            context = context,
            actionName = ACTION_MEDITATION_SCHEDULE,
            requestCode = MEDITATION_REQUEST_CODE,
            stageEnabled = config.meditationScheduleEnabled,
            hour = config.meditationHour,
            minute = config.meditationMinute,
            nowMillis = nowMillis,
        )
        // Pre-reminder times are computed even for disabled stages. They only matter when
        // stageEnabled is true, since otherwise the stage is cancelled.
        val prePuja = computePreReminderHourMinute(
            config.pujaHour,
            config.pujaMinute,
            config.pujaPreReminderMinutes,
        )
        val prePujaOk = scheduleOrCancelStage(
            context = context,
            actionName = ACTION_MORNING_PUJA_PRE_REMINDER,
            requestCode = PUJA_PRE_REQUEST_CODE,
            stageEnabled = config.pujaScheduleEnabled && config.pujaPreReminderEnabled,
            hour = prePuja.first,
            minute = prePuja.second,
            nowMillis = nowMillis,
        )
        val preMed = computePreReminderHourMinute(
            config.meditationHour,
            config.meditationMinute,
            config.meditationPreReminderMinutes,
        )
        val preMedOk = scheduleOrCancelStage(
            context = context,
            actionName = ACTION_MEDITATION_PRE_REMINDER,
            requestCode = MEDITATION_PRE_REQUEST_CODE,
            stageEnabled = config.meditationScheduleEnabled && config.meditationPreReminderEnabled,
            hour = preMed.first,
            minute = preMed.second,
            nowMillis = nowMillis,
        )
        return wakeOk && pujaOk && medOk && prePujaOk && preMedOk
    }

    /**
     * overrideTriggerAtMillis lets a caller supply a precomputed time, such as a result from
     * computeNextDailyRescheduleMillis; then hour and minute are used only in the log line.
     * Returns false only when AlarmManager is unavailable or both scheduling attempts throw.
     */
    fun scheduleOrCancelStage(
        context: Context,
        actionName: String,
        requestCode: Int,
        stageEnabled: Boolean,
        hour: Int,
        minute: Int,
        nowMillis: Long = System.currentTimeMillis(),
        overrideTriggerAtMillis: Long? = null,
    ): Boolean {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: run {
            return false
        }
        val intent = Intent(context, MorningAlarmReceiver::class.java).apply {
            action = actionName
        }
        // The PendingIntent is built in the same way for scheduling and cancelling. Equal action
        // and request code make it match the one already registered, so setting it again replaces
        // that alarm and cancel removes it.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Cancelling both the AlarmManager entry and the PendingIntent itself means a disabled
        // stage leaves nothing registered. A stage that is already absent still counts as success.
        if (!stageEnabled) {
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
            Log.i(TAG, "Cancelled stage action=$actionName")
            return true
        }

        val triggerAt = overrideTriggerAtMillis ?: computeNextTriggerMillis(nowMillis, hour, minute)
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val showPendingIntent = PendingIntent.getActivity(
            context,
            SHOW_INTENT_REQUEST_CODE,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        return try {
            // With exact-alarm access, setAlarmClock fires at the exact time and supplies
            // showPendingIntent as the alarm's display intent. Without it, setAndAllowWhileIdle
            // still fires in Doze but the system may delay it.
            if (canScheduleExactAlarms(context)) {
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(triggerAt, showPendingIntent),
                    pendingIntent,
                )
                Log.i(TAG, "Scheduled AlarmClock action=$actionName at=$triggerAt ($hour:$minute)")
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent,
                )
                Log.w(
                    TAG,
                    "Exact alarm denied; fallback setAndAllowWhileIdle action=$actionName at=$triggerAt",
                )
            }
            true
        } catch (se: SecurityException) {
            try {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent,
                )
                true
            } catch (_: Exception) {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "scheduleOrCancelStage failed action=$actionName: ${e.message}")
            false
        }
    }

    /**
     * Only stops the alert currently sounding and clears its notifications; scheduled stage alarms
     * stay registered. The ordering here (player, then service, then notifications) comes straight
     * from the code.
     */
    fun dismissActiveAlert(context: Context) {
        MorningAlarmAlertPlayer.stop()
        MorningAlarmService.stop(context)
        val nm = context.getSystemService(NotificationManager::class.java)
        nm?.cancel(ALARM_NOTIFICATION_ID)
        nm?.cancel(PRE_PUJA_NOTIFICATION_ID)
        nm?.cancel(PRE_MEDITATION_NOTIFICATION_ID)
    }

}
