/*
 * Handles alarm broadcasts for a daily routine of wake, puja and meditation stages and their
 * pre-reminders. onReceive sends dismiss actions to MorningAlarmScheduler and calls scheduleNext
 * after boot, package replacement or clock changes. It looks up stage actions in a dispatch table.
 * For a stage broadcast it reloads the stored config, re-arms that stage for its next daily time,
 * then passes the trigger to handleStageTrigger. That method either hands the stage to
 * MainActivity while the UI is visible, or starts MorningAlarmService in the foreground, falling
 * back to a posted notification and the alert player if the service cannot start.
 */
package com.quavifen.app.alarm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.quavifen.app.MainActivity
import com.quavifen.app.R
import java.util.Locale

/**
 * Receives AlarmManager broadcasts and forwards reminder handling to [MorningAlarmService]
 * so sound and stage triggers work from the background.
 */
class MorningAlarmReceiver : BroadcastReceiver() {

    /**
     * Single-source-of-truth dispatch table entry for the five stage broadcast
     * actions.
     */
    private data class StageDispatchSpec(
        val action: String,
        val requestCode: Int,
        val triggerStage: String,                              // MorningAlarmService stage
        val isEnabled: (MorningAlarmConfig) -> Boolean,
        val scheduleTime: (MorningAlarmConfig) -> Pair<Int, Int>,
        val displayTime: (MorningAlarmConfig) -> Pair<Int, Int> =
            scheduleTime,                                      // default: same as scheduled
    )

    companion object {
        private const val TAG = "MorningAlarmReceiver"

        /**
         * Keyed by broadcast action via associateBy, so each action must appear once; a duplicate
         * would silently keep only the last spec. Pre-reminder entries schedule at a computed
         * earlier time but display the main stage time.
         */
        private val STAGE_DISPATCH_TABLE: Map<String, StageDispatchSpec> = listOf(
            StageDispatchSpec(
                action = MorningAlarmScheduler.ACTION_MORNING_ALARM,
                requestCode = MorningAlarmScheduler.WAKE_REQUEST_CODE,
                triggerStage = "wake",
                isEnabled = { it.enabled },
                scheduleTime = { it.hour to it.minute },
            ),
            StageDispatchSpec(
                action = MorningAlarmScheduler.ACTION_MORNING_PUJA_SCHEDULE,
                requestCode = MorningAlarmScheduler.PUJA_REQUEST_CODE,
                triggerStage = "puja",
                isEnabled = { it.pujaScheduleEnabled },
                scheduleTime = { it.pujaHour to it.pujaMinute },
            ),
            StageDispatchSpec(
                action = MorningAlarmScheduler.ACTION_MEDITATION_SCHEDULE,
                requestCode = MorningAlarmScheduler.MEDITATION_REQUEST_CODE,
                triggerStage = "meditation",
                isEnabled = { it.meditationScheduleEnabled },
                scheduleTime = { it.meditationHour to it.meditationMinute },
            ),
            StageDispatchSpec(
                action = MorningAlarmScheduler.ACTION_MORNING_PUJA_PRE_REMINDER,
                requestCode = MorningAlarmScheduler.PUJA_PRE_REQUEST_CODE,
                triggerStage = "puja_pre",
                isEnabled = { it.pujaScheduleEnabled && it.pujaPreReminderEnabled },
                scheduleTime = {
                    MorningAlarmScheduler.computePreReminderHourMinute(
                        it.pujaHour, it.pujaMinute, it.pujaPreReminderMinutes)
                },
                displayTime = { it.pujaHour to it.pujaMinute },
            ),
            StageDispatchSpec(
                action = MorningAlarmScheduler.ACTION_MEDITATION_PRE_REMINDER,
                requestCode = MorningAlarmScheduler.MEDITATION_PRE_REQUEST_CODE,
                triggerStage = "meditation_pre",
                isEnabled = { it.meditationScheduleEnabled && it.meditationPreReminderEnabled },
                scheduleTime = {
                    MorningAlarmScheduler.computePreReminderHourMinute(
                        it.meditationHour, it.meditationMinute, it.meditationPreReminderMinutes)
                },
                displayTime = { it.meditationHour to it.meditationMinute },
            ),
        ).associateBy { it.action }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an action are ignored.
        val action = intent.action ?: return
        // Logging the foreground state here helps explain later routing, since handleStageTrigger
        // branches on the same flag.
        Log.i(TAG, "onReceive action=$action uiForeground=${MainActivity.isUiInForeground()}")
        when (action) {
            MorningAlarmScheduler.ACTION_DISMISS_MORNING_ALARM -> {
                // Dismissal only clears the active alert and never reschedules anything.
                MorningAlarmScheduler.dismissActiveAlert(context)
                return
            }
            // Boot, package replacement and clock or timezone changes all restore scheduling from
            // stored config; the quick-boot action string is handled the same as a normal boot.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            "android.intent.action.QUICKBOOT_POWERON",
            -> {
                val config = AlarmConfigStore.load(context)
                // With no schedule enabled, nothing is scheduled here.
                if (config.hasAnyScheduleEnabled()) {
                    MorningAlarmScheduler.scheduleNext(context, config)
                }
                return
            }
            else -> Unit
        }

        // ---- Stage broadcasts: reschedule next day, then handle trigger. ----
        val spec = STAGE_DISPATCH_TABLE[action] ?: return
        // Config is reloaded on every broadcast, so settings changed since scheduling take effect
        // now.
        val config = AlarmConfigStore.load(context)
        // A disabled stage returns without rescheduling, which ends that stage's daily chain.
        if (!spec.isEnabled(config)) return

        // For pre-reminders this is the earlier reminder time, not the stage time, so the next
        // alarm fires ahead of the stage again.
        val (schedHour, schedMin) = spec.scheduleTime(config)
        val now = System.currentTimeMillis()
        // The following occurrence is set before any trigger handling runs, so a later failure in
        // handleStageTrigger does not leave this stage unscheduled.
        MorningAlarmScheduler.scheduleOrCancelStage(
            context = context,
            actionName = spec.action,
            requestCode = spec.requestCode,
            stageEnabled = true,
            hour = schedHour,
            minute = schedMin,
            overrideTriggerAtMillis = MorningAlarmScheduler.computeNextDailyRescheduleMillis(now, schedHour, schedMin),
        )

        // Display time can differ from schedule time: for a puja pre-reminder set for 05:10 the
        // user sees 05:10, not the earlier firing time.
        val (hour, minute) = spec.displayTime(config)
        handleStageTrigger(context, spec.triggerStage, config, hour, minute)
    }

    private fun handleStageTrigger(
        context: Context, stage: String, config: MorningAlarmConfig,
        hour: Int, minute: Int,
    ) {
        // Any alert sound already playing is stopped so a new stage never overlaps an older one.
        MorningAlarmAlertPlayer.stop()

        val uiInForeground = MainActivity.isUiInForeground()
        // With the UI visible, hand the stage straight to the activity instead of the service
        val needsPujaLaunch = uiInForeground && (stage != "wake" ||
            config.shouldAutoStartPujaOnWake())
        // Example: UI visible and stage "puja" gives true; UI visible, stage "wake" and no
        // auto-start gives false, so the wake stage still goes to the service first.
        if (needsPujaLaunch) {
            // The service is stopped so it does not also play or show this stage while the
            // activity owns it.
            MorningAlarmService.stop(context)
            launchMainActivity(context, stage, config, hour, minute)
            return
        }

        // Pre-reminders never launch the activity from the background, so canLaunch is false for
        // them.
        val isPreStage = stage == "puja_pre" || stage == "meditation_pre"
        val needsPrompt = stage == "wake" && config.shouldAutoStartPujaOnWake()
        val canLaunch = !isPreStage && MorningAlarmScheduler.canDrawOverlays(context)
        // deferPuja tells the service the activity is about to be launched over other apps, for
        // puja, meditation, or a wake stage that leads into puja.
        val deferPuja =
            canLaunch && (stage == "puja" || stage == "meditation" || needsPrompt)
        try {
            // Started as a foreground service because the receiver may run with the app in the
            // background.
            ContextCompat.startForegroundService(
                context,
                MorningAlarmService.startStageIntent(context, stage, hour, minute, deferPuja),
            )
            Log.i(TAG, "Started MorningAlarmService for stage=$stage deferForUi=$deferPuja")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start MorningAlarmService for stage=$stage: ${e.message}", e)
            // If the service cannot start, a notification is posted directly so the stage is not
            // lost.
            postFallbackStageNotification(context, stage, config, hour, minute)
            // Only wake and pre-reminder stages also get sound on failure; puja and meditation
            // rely on the notification alone.
            if (stage == "wake" || isPreStage) {
                MorningAlarmAlertPlayer.start(context)
            }
        }

        // Reached after the service start whether it succeeded or not; a visible UI or overlay
        // permission lets the activity open as well.
        if (uiInForeground || canLaunch) {
            launchMainActivity(context, stage, config, hour, minute)
        }
    }

    private fun postFallbackStageNotification(
        context: Context, stage: String, config: MorningAlarmConfig,
        hour: Int, minute: Int,
    ) {
        try {
            // The channel must exist before the builder below uses its id.
            MorningAlarmScheduler.ensureNotificationChannel(context)
            // Without a NotificationManager nothing is posted.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // Locale.US keeps ASCII digits; hour 5, minute 7 gives "05:07".
            val timeStr = String.format(Locale.US, "%02d:%02d", hour, minute)
            val isMeditation = stage == "meditation"
            val isMeditationPre = stage == "meditation_pre"
            val isPuja = stage == "puja"
            val isPujaPre = stage == "puja_pre"
            // Pre-reminders get their own ids so they do not replace a main-stage notification.
            // Wake, puja and meditation share one id, so a newer one replaces an older one.
            val notificationId = if (isPujaPre) MorningAlarmScheduler.PRE_PUJA_NOTIFICATION_ID
                else if (isMeditationPre) MorningAlarmScheduler.PRE_MEDITATION_NOTIFICATION_ID
                else MorningAlarmScheduler.ALARM_NOTIFICATION_ID
            // Titles differ per stage; pre-reminder titles show the configured lead minutes, main
            // stages show timeStr.
            val title = when (stage) {
                "meditation" -> "\uD83E\uDDD8 좌선 명상 시작 시각 ($timeStr)"
                "meditation_pre" -> "\uD83D\uDD14 명상 ${config.meditationPreReminderMinutes}분 전입니다"
                "puja" -> "\uD83C\uDF05 아침예불 시작 시각 ($timeStr)"
                "puja_pre" -> "\uD83D\uDD14 아침예불 ${config.pujaPreReminderMinutes}분 전입니다"
                else -> "\u23F0 깨달음에 이르는 길 · 기상 알람 ($timeStr)"
            }
            // Body text mirrors the title choice; pre-reminders name the scheduled time, main
            // stages ask the user to tap.
            val bigText = when {
                isPujaPre -> "예정 시각 $timeStr · ${config.pujaVariant}계 아침예불 준비를 시작해 주세요."
                isMeditationPre -> "예정 시각 $timeStr · 좌선 명상 준비를 시작해 주세요."
                isPuja -> "탭하여 ${config.pujaVariant}계 아침예불을 시작하세요."
                isMeditation -> "탭하여 좌선 명상을 시작하세요."
                else -> "탭하여 알람을 끄고 수행을 시작하세요."
            }
            // Adding 100 to the notification id keeps each notification's PendingIntent request
            // code separate, and FLAG_UPDATE_CURRENT refreshes extras when one is reused.
            val openAppPendingIntent = PendingIntent.getActivity(
                context, notificationId + 100,
                Intent(context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // These extras match those sent by launchMainActivity, except
                    // pre_reminder_minutes, which this intent does not carry.
                    putExtra("alarm_triggered", true)
                    putExtra("alarm_stage", stage)
                    putExtra("auto_morning_puja", config.autoMorningPuja)
                    putExtra("auto_meditation", config.autoMeditationAfterPuja)
                    putExtra("alarm_hour", hour)
                    putExtra("alarm_minute", minute)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE,
            )
            // Maximum priority and alarm category apply to main stages; pre-reminders use the
            // reminder category below.
            val notif = NotificationCompat.Builder(context, MorningAlarmScheduler.ALARM_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_buddha)
                .setContentTitle(title)
                .setContentText(bigText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(if (isMeditationPre || isPujaPre) NotificationCompat.CATEGORY_REMINDER
                    else NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(openAppPendingIntent)
                .apply {
                    // Pre-reminders get no full-screen intent
                    if (!isMeditationPre && !isPujaPre) setFullScreenIntent(openAppPendingIntent, true)
                }
                .build()
            // Posting with the shared alarm id replaces any earlier wake, puja or meditation
            // notification still showing.
            nm.notify(notificationId, notif)
        } catch (_: Exception) { /* service start already attempted */ }
    }

    private fun launchMainActivity(
        context: Context, stage: String, config: MorningAlarmConfig,
        hour: Int, minute: Int,
    ) {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, which then receives these
        // extras as a new intent instead of a second copy starting.
        val launch = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("alarm_triggered", true)
            putExtra("alarm_stage", stage)
            putExtra("auto_morning_puja", config.autoMorningPuja)
            putExtra("auto_meditation", config.autoMeditationAfterPuja)
            putExtra("alarm_hour", hour)
            putExtra("alarm_minute", minute)
            // Any stage other than meditation_pre, including wake, receives the puja lead minutes.
            putExtra(
                "pre_reminder_minutes",
                if (stage == "meditation_pre") config.meditationPreReminderMinutes
                else config.pujaPreReminderMinutes,
            )
        }
        // A blocked launch is only logged; the service or fallback notification started earlier
        // still carries the stage.
        try { context.startActivity(launch) } catch (e: Exception) {
            // Background activity launch may be blocked
            Log.w(TAG, "startActivity suppressed by BAL for stage=$stage: ${e.message}")
        }
    }
}
