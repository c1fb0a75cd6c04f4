/*
 * Runs the morning practice stages as a foreground service when the app's screen is not handling
 * them: a wake alarm, the two pre-reminders, chanting (puja) playback, a sitting-meditation timer
 * and a repeating daily-sati cue timer. onStartCommand routes each intent by its action. A stage
 * launch loads the config, posts the stage's foreground notification, and then either starts
 * playback at once or waits briefly to see whether MainActivity came to the foreground. Every
 * stage starter first calls clearPlaybackState, then sets activeStage and publishes an
 * ActiveServiceSnapshot into a companion field that the UI polls through getSnapshot. Timers are
 * Runnables on the main Handler that recompute progress from elapsedRealtime anchors, and
 * stopAndFinish tears down the player, focus, TTS, wake lock and notification together.
 */
package com.quavifen.app.alarm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.quavifen.app.MainActivity
import com.quavifen.app.R

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.abs

/**
 * Streams live audio and mathematical time loops independent of Activity layer lifecycle.
 */
class MorningAlarmService : Service() {

    /**
     * Every timer, bell fade, TTS continuation and the UI-handoff check is posted to this
     * main-looper handler, so the mutable fields below are only changed on the main thread.
     * clearPlaybackState removes the named runnables from it.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the one player the service owns. The wake, puja, looping-asset and one-shot bell paths
     * each replace it. releaseMediaPlayer clears the field before stopping the old player.
     */
    internal var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    /**
     * Remembered so that abandonAudioFocus releases the exact request made by the latest
     * requestFocus call.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Engine used for spoken reminders, hourly announcements and sati cues. It is shut down before
     * each new utterance and during teardown.
     */
    private var reminderTts: TextToSpeech? = null
    /**
     * Checked by deferred work (the handoff runnable, tick runnables, completion listeners, TTS
     * init) so that anything queued before a stop does nothing afterwards. stopAndFinish sets it,
     * and each fresh start clears it.
     */
    @Volatile internal var isStoppedByUser = false

    /**
     * Holds one of "wake", "puja", "meditation", "daily_sati", "puja_pre" or "meditation_pre", or
     * is empty after a stop. Tick runnables and completion listeners quit when it no longer names
     * their stage.
     */
    private var activeStage: String = ""
    /**
     * Config in force for the running stage. Completion listeners and notification builders read
     * this field instead of the cfg passed at start, so a chained meditation uses the same
     * settings as the puja before it.
     */
    private var activeConfig: MorningAlarmConfig = MorningAlarmConfig()
    /**
     * Overwritten on every stage launch from the intent, or from the config's alarm time. Used in
     * wake and pre-reminder texts and copied into the content-intent extras.
     */
    private var triggerHour: Int = 5
    private var triggerMinute: Int = 0
    /**
     * Most recent startId, used by stopServiceSafely so a stop request cannot end a newer start.
     * It stays -1 until the first onStartCommand.
     */
    private var latestStartId: Int = -1
    /**
     * Created once and made non-reference-counted, so repeated acquire calls do not stack and a
     * single release frees it.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Counter value at the last refresh of the ongoing notification. Meditation compares elapsed
     * seconds and daily sati compares remaining seconds, which throttles refreshes to about one
     * every 15 seconds.
     */
    private var lastNotificationUpdateSec = -1
    /**
     * Key built from year, day of year and hour for the last clock-hour chime, so each clock hour
     * chimes once. clearPlaybackState empties it.
     */
    private var lastChimedClockHourKey = ""
    /**
     * The pending UI-handoff check, kept so that a newer launch or clearPlaybackState can cancel
     * it.
     */
    private var deferredUiLaunchRunnable: Runnable? = null

    /**
     * Pause state for puja and meditation. The meditation tick stops rescheduling while it is set.
     * clearPlaybackState resets it to false.
     */
    private var isPaused = false

    // Meditation mutable engine metrics
    private var medTotalSeconds = 0
    /**
     * Total seconds sat so far, including time handed over from the UI on resume.
     */
    private var medElapsedSeconds = 0
    /**
     * Seconds left in countdown mode. It stays 0 in open-ended mode.
     */
    private var medRemainingSeconds = 0
    /**
     * Anchor pair: elapsed = base + whole seconds of elapsedRealtime since the anchor. Late or
     * skipped handler ticks therefore never drift the count. Example: base 120, anchor 1,000,000
     * ms, now 1,045,500 ms gives 45 s, so elapsed is 165.
     */
    private var medAnchorElapsedRealtimeMs = 0L
    private var medBaseElapsedSeconds = 0
    /**
     * Count of elapsed hours already rung in "elapsed" bell mode. Seeding it with elapsed/3600
     * means a session resumed at 1h30m does not ring the first hour again.
     */
    private var medLastElapsedHourFired = 0
    /**
     * The fade loop of the one-shot bell currently playing, kept so clearPlaybackState can cancel
     * it partway through.
     */
    private var bellFadeRunnable: Runnable? = null
    /**
     * Resume values from a meditation handoff intent. prepopulateMeditationCounters reads them and
     * startMeditationSession clears them, so a later fresh start cannot reuse them.
     */
    private var pendingMedResumeMode = false
    private var pendingMedInitialElapsedSec = 0
    private var pendingMedInitialRemainingSec = 0

    // Daily Sati mutable engine metrics
    private var satiMode = "walk"
    /**
     * "silent" skips cues entirely, "normal" speaks the cue after the bell, and any other value
     * rings the bell only.
     */
    private var satiLevel = "normal"
    /**
     * Index into satiStepsSec. It advances after each cue until the last step and then stays
     * there.
     */
    private var satiStepIdx = 0
    /**
     * Countdown to the next cue. It is recomputed each tick as anchor remaining minus wall seconds
     * since the anchor time.
     */
    private var satiRemainingSeconds = 60
    private var satiAnchorRemainingSeconds = 60
    private var satiAnchorElapsedRealtimeMs = 0L
    /**
     * Position in the cue list, used modulo the list size so the cues cycle.
     */
    private var satiCueIdx = 0

    /**
     * The audio manager can be null, in which case requestFocus becomes a no-op. The channel is
     * ensured here, before any notification is posted.
     */
    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        MorningAlarmScheduler.ensureNotificationChannel(this)
    }

    /**
     * Binding is not supported; callers talk to the service only through intents and the companion
     * accessors.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Toggle, stop and the two "start now" actions return early. ACTION_START_STAGE or a null
     * action falls through to the stage launch below. Any other action stops the service. Every
     * path returns START_NOT_STICKY, so the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Marks this instance as the owner, so stopAndFinish and onDestroy clear the shared
        // snapshot only when this instance published it.
        currentInstance = this
        latestStartId = startId

        when (intent?.action) {
            ACTION_TOGGLE_PAUSE -> {
                handleTogglePause()
                return START_NOT_STICKY
            }
            ACTION_STOP_SERVICE -> {
                // Only the notification's stop button sends this extra (through
                // userNotificationStopIntent). Only meditation and daily sati record a
                // "stopped:<stage>" outcome, which the UI reads once through
                // consumeBackgroundPracticeOutcome.
                val userNotification = intent?.getBooleanExtra(EXTRA_USER_NOTIFICATION_STOP, false) ?: false
                val stage = activeStage
                if (userNotification && (stage == "meditation" || stage == "daily_sati")) {
                    lastBackgroundPracticeOutcome = "stopped:$stage"
                }
                isStoppedByUser = true
                stopAndFinish()
                return START_NOT_STICKY
            }
            ACTION_START_MEDITATION_NOW -> {
                // Clears any earlier outcome so the UI cannot read a stale stop or completion for
                // the new session.
                lastBackgroundPracticeOutcome = null
                isStoppedByUser = false
                val cfg = AlarmConfigStore.load(this)
                activeConfig = cfg
                // A "start now" from the notification is always a fresh session, so resume data
                // from an earlier handoff is discarded before the counters are filled.
                pendingMedResumeMode = false
                // Counters are filled before the notification is built so it shows the full
                // countdown instead of zeros. startMeditationSession computes them again.
                prepopulateMeditationCounters(cfg)
                startForegroundWithType(buildMeditationNotification())
                startMeditationSession(cfg)
                return START_NOT_STICKY
            }
            ACTION_START_PUJA_NOW -> {
                lastBackgroundPracticeOutcome = null
                isStoppedByUser = false
                val cfg = AlarmConfigStore.load(this)
                activeConfig = cfg
                // The puja stage takes over immediately with an unpaused notification;
                // startPujaPlayback cancels the puja pre-reminder alert.
                startForegroundWithType(buildPujaNotification(cfg.pujaVariant, false))
                startPujaPlayback(cfg)
                return START_NOT_STICKY
            }
            ACTION_START_STAGE, null -> {
                // Start a fresh attempt for normal stage launches.
            }
            else -> {
                // Defensive: unknown action should not silently stay alive.
                stopAndFinish()
                return START_NOT_STICKY
            }
        }

        // Reaches here only for a stage launch. Clearing the outcome and the stop flag re-arms the
        // deferred and tick callbacks for this attempt.
        lastBackgroundPracticeOutcome = null
        isStoppedByUser = false

        // A missing stage extra is treated as the wake alarm.
        val stageStr = intent?.getStringExtra(EXTRA_STAGE) ?: "wake"
        val uiLaunchHandoff = intent?.getBooleanExtra(EXTRA_UI_LAUNCHING, false) ?: false
        val resumeMode = intent?.getBooleanExtra(EXTRA_RESUME_MODE, false) ?: false
        val baseCfg = AlarmConfigStore.load(this)
        // Only a meditation handoff that carries the resume flag overrides mode, minutes and bell
        // mode with the UI's values, and the merged copy goes through normalized(). Negative
        // handed-in seconds are clamped to 0.
        val cfg = if (stageStr == "meditation" && resumeMode) {
            val medMode = intent?.getStringExtra(EXTRA_MED_MODE) ?: baseCfg.meditationMode
            val medMinutes = intent?.getIntExtra(EXTRA_MED_MINUTES, baseCfg.meditationMinutes) ?: baseCfg.meditationMinutes
            val bellMode = intent?.getStringExtra(EXTRA_BELL_MODE) ?: baseCfg.meditationBellMode
            pendingMedResumeMode = true
            pendingMedInitialElapsedSec = intent?.getIntExtra(EXTRA_INITIAL_ELAPSED_SEC, 0)?.coerceAtLeast(0) ?: 0
            pendingMedInitialRemainingSec = intent?.getIntExtra(EXTRA_INITIAL_REMAINING_SEC, 0)?.coerceAtLeast(0) ?: 0
            baseCfg.copy(
                meditationMode = medMode,
                meditationMinutes = medMinutes,
                meditationBellMode = bellMode
            ).normalized()
        } else {
            // Every other launch clears any leftover resume data, so a later meditation start from
            // puja chaining begins fresh.
            pendingMedResumeMode = false
            pendingMedInitialElapsedSec = 0
            pendingMedInitialRemainingSec = 0
            baseCfg
        }
        // Sati state comes entirely from the intent. The step index is clamped into satiStepsSec,
        // which must be non-empty because coerceIn rejects an empty range. Remaining is kept at 1
        // s or more, so a handed-in 0 produces a cue about one second after the first tick.
        if (stageStr == "daily_sati") {
            val satiStepsSec = PracticeRuntimeConstants.get(this).satiStepsSec
            satiMode = intent?.getStringExtra(EXTRA_SATI_MODE) ?: "walk"
            satiLevel = intent?.getStringExtra(EXTRA_SATI_LEVEL) ?: "normal"
            satiStepIdx = (intent?.getIntExtra(EXTRA_SATI_STEP_IDX, 0) ?: 0).coerceIn(0, satiStepsSec.size - 1)
            satiRemainingSeconds = (intent?.getIntExtra(EXTRA_SATI_REMAINING_SEC, 60) ?: 60).coerceAtLeast(1)
            satiCueIdx = (intent?.getIntExtra(EXTRA_SATI_CUE_IDX, 0) ?: 0).coerceAtLeast(0)
        }
        activeConfig = cfg
        // Uses the intent's hour and minute when present, otherwise the config's alarm time. These
        // feed the wake and pre-reminder texts and the content-intent extras.
        triggerHour = intent?.getIntExtra(EXTRA_HOUR, cfg.hour) ?: cfg.hour
        triggerMinute = intent?.getIntExtra(EXTRA_MINUTE, cfg.minute) ?: cfg.minute
        // Counters are filled now so that the foreground notification posted next shows real
        // values.
        if (stageStr == "meditation") {
            prepopulateMeditationCounters(cfg)
        }

        Log.i(
            TAG,
            "Starting foreground service stage=$stageStr hour=$triggerHour minute=$triggerMinute variant=${cfg.pujaVariant} uiLaunching=$uiLaunchHandoff resume=$resumeMode"
        )

        // The foreground notification always comes before playback, whether playback starts at
        // once or after the handoff wait.
        startNotificationForStage(stageStr, cfg)
        // The handoff wait applies only to stages the UI can play itself (puja, meditation, and a
        // wake that auto-starts puja) and only when the launcher flagged a UI launch. All other
        // stages play right away.
        if ((stageStr == "puja" || stageStr == "meditation" ||
                (stageStr == "wake" && cfg.shouldAutoStartPujaOnWake()))
            && uiLaunchHandoff
        ) {
            // 짧은 대기 후 foreground 여부를 먼저 확인하고, 아닐 때만 백그라운드 fallback을 시작한다.
            deferredUiLaunchRunnable?.let { mainHandler.removeCallbacks(it) }
            // The runnable clears its own field first, and it uses the stageStr and cfg captured
            // from this launch. If the UI is in the foreground after the delay, or the user has
            // stopped meanwhile, the service ends instead of playing.
            val deferredRunnable = Runnable {
                deferredUiLaunchRunnable = null
                if (!isStoppedByUser && !MainActivity.isUiInForeground()) {
                    Log.i(TAG, "UI not in foreground after handoff wait; starting background playback stage=$stageStr")
                    startStagePlayback(stageStr, cfg)
                } else {
                    Log.i(TAG, "UI took over foreground for stage=$stageStr; stopping background fallback")
                    stopAndFinish()
                }
            }
            deferredUiLaunchRunnable = deferredRunnable
            // UI_HANDOFF_DELAY_MS is 1200 ms. Any earlier pending check was removed just above, so
            // at most one check is ever queued.
            mainHandler.postDelayed(deferredRunnable, UI_HANDOFF_DELAY_MS)
        } else {
            startStagePlayback(stageStr, cfg)
        }

        return START_NOT_STICKY
    }

    /**
     * Picks the foreground notification that matches what startStagePlayback will do. Wake uses
     * the same shouldAutoStartPujaOnWake test, so a wake that turns into puja shows the puja
     * notification from the start. An unknown stage stops the service.
     */
    private fun startNotificationForStage(stageStr: String, cfg: MorningAlarmConfig) {
        when (stageStr) {
            "wake" -> {
                if (cfg.shouldAutoStartPujaOnWake()) {
                    startForegroundWithType(buildPujaNotification(cfg.pujaVariant, false))
                } else {
                    startForegroundWithType(buildWakeNotification(cfg, triggerHour, triggerMinute))
                }
            }
            "puja" -> {
                startForegroundWithType(buildPujaNotification(cfg.pujaVariant, false))
            }
            "meditation" -> {
                startForegroundWithType(buildMeditationNotification())
            }
            "daily_sati" -> {
                startForegroundWithType(buildDailySatiNotification())
            }
            "puja_pre" -> {
                startForegroundWithType(buildPreReminderServiceBanner(stageStr, cfg, triggerHour, triggerMinute))
            }
            "meditation_pre" -> {
                startForegroundWithType(buildPreReminderServiceBanner(stageStr, cfg, triggerHour, triggerMinute))
            }
            else -> {
                // Unknown stage: stop the service.
                stopAndFinish()
            }
        }
    }

    /**
     * The stop-flag guard matters on the deferred path, where the user may have stopped during the
     * handoff wait.
     */
    private fun startStagePlayback(stageStr: String, cfg: MorningAlarmConfig) {
        if (isStoppedByUser) return
        when (stageStr) {
            "wake" -> {
                if (cfg.shouldAutoStartPujaOnWake()) startPujaPlayback(cfg)
                else startWakeAlarm(cfg)
            }
            "puja" -> startPujaPlayback(cfg)
            "meditation" -> startMeditationSession(cfg)
            "daily_sati" -> startDailySatiSession()
            "puja_pre" -> startPreReminder(stageStr, cfg, triggerHour, triggerMinute)
            "meditation_pre" -> startPreReminder(stageStr, cfg, triggerHour, triggerMinute)
            else -> stopAndFinish()
        }
    }

    /**
     * The wake lock is taken first so the CPU stays up through playback. From Q on, the
     * media-playback foreground type is declared. If startForeground throws, the exception is
     * logged and the service asks to stop.
     */
    private fun startForegroundWithType(notification: Notification) {
        acquireServiceWakeLock()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    SERVICE_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                )
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.e(TAG, "startForeground failed: ${e.message}", e)
            stopServiceSafely()
        }
    }

    /**
     * Takes a partial wake lock capped at WAKELOCK_MAX_MS (3 hours). acquire is skipped while the
     * lock is held, so later stage starts do not restart that window; it counts from the first
     * acquisition.
     */
    private fun acquireServiceWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Quavifen::MorningAlarmServiceLock").apply {
                    setReferenceCounted(false)
                }
            }
            if (wakeLock?.isHeld != true) {
                wakeLock?.acquire(WAKELOCK_MAX_MS)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Unable to acquire wakelock: ${e.message}")
        }
    }

    /**
     * Releases only when held, and ignores any exception.
     */
    private fun releaseServiceWakeLock() {
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (_: Exception) {
        }
    }

    /**
     * Called by every stage starter, by stopAndFinish and by onDestroy. It cancels every scheduled
     * runnable, vibration, the player, TTS and audio focus, and resets pause and the chime key.
     * activeStage, the counters and isStoppedByUser are left for callers to set.
     */
    private fun clearPlaybackState() {
        deferredUiLaunchRunnable?.let { mainHandler.removeCallbacks(it) }
        deferredUiLaunchRunnable = null
        mainHandler.removeCallbacks(wakeTimeoutRunnable)
        mainHandler.removeCallbacks(meditationTickRunnable)
        mainHandler.removeCallbacks(dailySatiTickRunnable)
        bellFadeRunnable?.let { mainHandler.removeCallbacks(it) }
        bellFadeRunnable = null
        stopVibration()
        releaseMediaPlayer()
        releaseReminderTts()
        abandonAudioFocus()
        isPaused = false
        lastChimedClockHourKey = ""
    }

    /**
     * The field is cleared before stop and shutdown, so a callback that arrives later finds no
     * engine to reuse.
     */
    private fun releaseReminderTts() {
        val tts = reminderTts
        reminderTts = null
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (_: Exception) {
        }
    }

    /**
     * Posts a silent high-priority alert with a "start now" action, rings the interval bell,
     * speaks the reminder, and then stops the service when speech finishes.
     * PRE_REMINDER_TIMEOUT_MS (30 s) ends the service even if speech never completes.
     */
    private fun startPreReminder(stage: String, cfg: MorningAlarmConfig, targetHour: Int, targetMinute: Int) {
        clearPlaybackState()
        activeStage = stage
        val isMeditation = stage == "meditation_pre"
        val leadMin = if (isMeditation) cfg.meditationPreReminderMinutes else cfg.pujaPreReminderMinutes
        // These alert IDs are separate from the foreground notification. startPujaPlayback and
        // startMeditationSession cancel them when the practice actually begins.
        val alertNotifId = if (isMeditation) {
            MorningAlarmScheduler.PRE_MEDITATION_NOTIFICATION_ID
        } else {
            MorningAlarmScheduler.PRE_PUJA_NOTIFICATION_ID
        }
        // Locale.US keeps ASCII digits; for example, hour 5 and minute 7 format as "05:07".
        val targetTimeStr = String.format(Locale.US, "%02d:%02d", targetHour, targetMinute)
        val alertTitle = if (isMeditation) "🔔 명상 ${leadMin}분 전입니다" else "🔔 아침예불 ${leadMin}분 전입니다"
        val alertBody = if (isMeditation) {
            "예정 시각 $targetTimeStr · 좌선 명상 준비를 시작해 주세요."
        } else {
            "예정 시각 $targetTimeStr · ${cfg.pujaVariant}계 아침예불 준비를 시작해 주세요."
        }
        val spokenText = if (isMeditation) "명상 ${leadMin}분 전입니다. 좌선을 준비해 주세요." else "아침예불 ${leadMin}분 전입니다. 수행을 준비해 주세요."

        publishSnapshot(true)
        postPreReminderAlertNotification(alertNotifId, stage, alertTitle, alertBody, isMeditation)

        // Shares wakeTimeoutRunnable with the wake stage. clearPlaybackState removes it if another
        // stage takes over first.
        mainHandler.postDelayed(wakeTimeoutRunnable, PRE_REMINDER_TIMEOUT_MS)
        requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, AudioAttributes.USAGE_ALARM)
        // Speech runs in the bell's onFinished, so it follows the bell. If the bell asset cannot
        // be opened, onFinished runs immediately and the speech still happens.
        playBundledAudioOnce(
            PracticeRuntimeConstants.get(this).bellIntervalAsset,
            AudioAttributes.USAGE_ALARM
        ) {
            speakServiceTts(spokenText, AudioAttributes.USAGE_ALARM, stopServiceOnDone = true)
        }
        Log.i(TAG, "PreReminder triggered stage=$stage minutes=$leadMin target=$targetTimeStr")
    }

    /**
     * Speech needs the engine's asynchronous init. The init callback hops to the main handler,
     * checks status and the stop flag, configures the engine, then queues the text with the scaled
     * volume. stopServiceOnDone decides whether the end of speech, or any failure, ends the
     * service or only frees the engine.
     */
    private fun speakServiceTts(
        speechText: String,
        streamType: Int,
        stopServiceOnDone: Boolean
    ) {
        // Any earlier engine is shut down first, so a new cue cuts off a previous one instead of
        // overlapping it.
        releaseReminderTts()
        try {
            // The init callback reads the engine through this holder, which is filled right after
            // construction; reminderTts is the fallback. The posted block runs later on the main
            // thread, after both are assigned.
            val ttsRef = AtomicReference<TextToSpeech?>(null)
            val tts = TextToSpeech(this) { status ->
                mainHandler.post {
                    val engine = ttsRef.get() ?: reminderTts
                    // Init failure, a missing engine or a user stop all abandon the utterance. The
                    // service is ended only for pre-reminder speech.
                    if (status != TextToSpeech.SUCCESS || engine == null || isStoppedByUser) {
                        if (stopServiceOnDone) stopAndFinish()
                        return@post
                    }
                    TtsVoiceSupport.configureKoreanTts(
                        engine,
                        0.92f,
                        0.95f,
                        streamType,
                        1,
                        TAG
                    )
                    // The progress listener finishes the same way as the failure paths, either
                    // ending the service or just freeing the engine.
                    engine.setOnUtteranceProgressListener(ServiceTtsProgressListener(
                        stopServiceOnDone,
                        this
                    ))
                    // A fresh utterance ID per call, so each speak call gets its own completion
                    // callback.
                    val utteranceId = "service_tts_${System.currentTimeMillis()}"
                    // Speech uses the same shared volume scale as the bells.
                    val scaledVol = MorningAlarmScheduler.getSoundVolumeScale(this)
                    val params = Bundle().apply {
                        putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
                        putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, scaledVol)
                    }
                    val queueResult = engine.speak(
                        speechText,
                        TextToSpeech.QUEUE_FLUSH,
                        params,
                        utteranceId
                    )
                    // If the text cannot be queued, the failure is handled here, the same way as
                    // an init failure.
                    if (queueResult != TextToSpeech.SUCCESS) {
                        if (stopServiceOnDone) stopAndFinish() else releaseReminderTts()
                    }
                }
            }
            ttsRef.set(tts)
            reminderTts = tts
        } catch (e: Exception) {
            // Construction can throw; the service is ended only for pre-reminder speech.
            Log.w(TAG, "Service TTS unavailable: ${e.message}")
            if (stopServiceOnDone) stopAndFinish()
        }
    }

    /**
     * Posts the reminder as its own notification, separate from the foreground banner. It is
     * silent because the bell and speech carry the sound, it auto-cancels on tap, and its button
     * starts the practice at once through the service. A SecurityException from notify is ignored.
     */
    private fun postPreReminderAlertNotification(
        id: Int,
        stage: String,
        title: String,
        text: String,
        isMeditation: Boolean
    ) {
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            val contentIntent = buildContentPendingIntent(stage)
            // Each start action has its own request code, so the meditation and puja action
            // intents stay separate.
            val startServiceAction = if (isMeditation) ACTION_START_MEDITATION_NOW else ACTION_START_PUJA_NOW
            val startRequestCode = if (isMeditation) 4418 else 4417
            val startLabel = if (isMeditation) "좌선 바로 시작" else "예불 바로 시작"
            val notif = NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_buddha)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setSilent(true)
                .setContentIntent(contentIntent)
                .addAction(0, startLabel, serviceActionPendingIntent(startRequestCode, startServiceAction))
                .build()
            nm.notify(id, notif)
        } catch (_: SecurityException) {
        }
    }

    /**
     * A low-priority silent banner that keeps the service in the foreground during the short
     * pre-reminder; the visible alert is posted separately.
     */
    private fun buildPreReminderServiceBanner(stage: String, cfg: MorningAlarmConfig, targetHour: Int, targetMinute: Int): Notification {
        val isMeditation = stage == "meditation_pre"
        val leadMin = if (isMeditation) cfg.meditationPreReminderMinutes else cfg.pujaPreReminderMinutes
        val title = if (isMeditation) "🔔 명상 ${leadMin}분 전입니다" else "🔔 아침예불 ${leadMin}분 전입니다"
        val targetTimeStr = String.format(Locale.US, "%02d:%02d", targetHour, targetMinute)
        return NotificationCompat.Builder(this, PLAYBACK_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_buddha)
            .setContentTitle(title)
            .setContentText("예정 시각 $targetTimeStr 사전 알림 안내 중...")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .build()
    }

    /**
     * Loops the system alarm ringtone through a MediaPlayer. If no URI resolves or playback
     * throws, it loops the bundled start bell instead. It also starts repeating vibration, and
     * ends the service after WAKE_TIMEOUT_MS (3 minutes) unless a stop or stage change comes
     * first.
     */
    private fun startWakeAlarm(cfg: MorningAlarmConfig) {
        clearPlaybackState()
        activeStage = "wake"
        publishSnapshot(true)

        requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioAttributes.USAGE_ALARM)

        var mediaPlayerStarted = false
        val alarmUri = RingtoneSupport.resolveAlarmRingtoneUri(this)

        if (alarmUri != null) {
            var mp: MediaPlayer? = null
            try {
                mp = MediaPlayer()
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                mp.setDataSource(this, alarmUri)
                mp.isLooping = true
                // prepare runs synchronously, so a failure lands in the catch and triggers the
                // bundled-bell fallback.
                mp.prepare()
                mp.start()
                mediaPlayer = mp
                mediaPlayerStarted = true
                Log.i(TAG, "Wake alarm MediaPlayer started uri=$alarmUri")
            } catch (e: Exception) {
                Log.w(TAG, "System alarm URI playback failed, falling back to bundled bell: ${e.message}")
                // A player created before the failure is released, not stored, and the bundled
                // looping bell takes over.
                mp?.release()
                mediaPlayerStarted = false
            }
        }

        if (!mediaPlayerStarted) {
            playAssetLooping(PracticeRuntimeConstants.get(this).bellStartAsset, AudioAttributes.USAGE_ALARM)
        }
        triggerWakeVibration()
        mainHandler.postDelayed(wakeTimeoutRunnable, WAKE_TIMEOUT_MS)
    }

    /**
     * Shared by the wake alarm and pre-reminders as their auto-stop; clearPlaybackState removes it
     * when a stage changes.
     */
    private val wakeTimeoutRunnable = Runnable {
        Log.i(TAG, "Wake alarm auto-timeout reached")
        stopAndFinish()
    }

    /**
     * Plays the chant recording once, in the foreground with full media focus. When it completes,
     * it either chains into meditation or posts a completion notice and ends the service.
     */
    private fun startPujaPlayback(cfg: MorningAlarmConfig) {
        clearPlaybackState()
        val nm = getSystemService(NotificationManager::class.java)
        nm?.cancel(MorningAlarmScheduler.PRE_PUJA_NOTIFICATION_ID)
        activeStage = "puja"

        // Any variant other than "8" plays the "5" recording.
        val variant = if (cfg.pujaVariant == "8") "8" else "5"
        val assetPath = PracticeRuntimeConstants.get(this).pujaAssetPath(variant)

        publishSnapshot(true)
        requestFocus(AudioManager.AUDIOFOCUS_GAIN, AudioAttributes.USAGE_MEDIA)

        val mp = createAssetMediaPlayer(assetPath, AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_SPEECH, looping = false)
        // Without a playable asset there is nothing to do, so the service stops instead of holding
        // an empty foreground notification.
        if (mp == null) {
            Log.e(TAG, "Failed to open puja audio asset: $assetPath")
            stopAndFinish()
            return
        }

        // The stop-flag and stage checks keep a late completion from chaining after a stop or
        // stage change. activeConfig is read at completion time, not the cfg captured at start.
        mp.setOnCompletionListener {
            if (isStoppedByUser || activeStage != "puja") return@setOnCompletionListener

            val chain = activeConfig.shouldChainMeditationAfterPuja()
            Log.i(
                TAG,
                "Puja playback completed; shouldChain=$chain (autoMeditation=${activeConfig.autoMeditationAfterPuja}, medSchedule=${activeConfig.meditationScheduleEnabled})"
            )
            if (chain) {
                // The notification switches to meditation before the session starts.
                // pendingMedResumeMode is false here because every stage launch clears it, so
                // meditation begins fresh with its start bell.
                updateNotification(buildMeditationNotification())
                startMeditationSession(activeConfig)
            } else {
                // When a meditation is scheduled, the completion text gives its configured time;
                // otherwise it just reports the chant as finished.
                val scheduledTime = String.format(Locale.US, "%02d:%02d", activeConfig.meditationHour, activeConfig.meditationMinute)
                val text = if (activeConfig.meditationScheduleEnabled) {
                    "아침예불 독송을 마쳤습니다. 좌선 명상은 예약된 ${scheduledTime}에 시작합니다."
                } else {
                    "오늘의 아침예불 독송을 원만히 마쳤습니다."
                }
                showCompletionNotice("🌅 아침예불 완료 (${variant}계)", text)
                stopAndFinish()
            }
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mp.setOnErrorListener { _, what, extra ->
            Log.e(TAG, "Puja MediaPlayer error what=$what extra=$extra")
            stopAndFinish()
            true
        }

        mp.start()
        mediaPlayer = mp
        Log.i(TAG, "Puja MediaPlayer started: $assetPath durationMs=${mp.duration}")
        // Refreshes the foreground notification to the unpaused puja state now that audio is
        // running.
        updateNotification(buildPujaNotification(variant, false))
    }

    /**
     * Fills meditation counters and resets the time anchor to now. Countdown total is minutes*60,
     * except on a resume with remaining > 0, where it is elapsed + remaining so the countdown
     * continues seamlessly. Examples: a fresh 20-minute countdown gives 1200/0/1200; a resume with
     * 300 elapsed and 900 remaining gives 1200/300/900; open-ended mode gives total 0 and
     * remaining 0.
     */
    private fun prepopulateMeditationCounters(cfg: MorningAlarmConfig) {
        val resume = pendingMedResumeMode
        val initialElapsed = pendingMedInitialElapsedSec
        val initialRemaining = pendingMedInitialRemainingSec
        medTotalSeconds = if (cfg.meditationMode == "countdown" && cfg.meditationMinutes > 0) {
            if (resume && initialRemaining > 0) {
                (initialElapsed + initialRemaining).takeIf { it > 0 } ?: (cfg.meditationMinutes * 60)
            } else {
                cfg.meditationMinutes * 60
            }
        } else {
            0
        }
        medElapsedSeconds = if (resume) initialElapsed else 0
        medBaseElapsedSeconds = medElapsedSeconds
        medAnchorElapsedRealtimeMs = SystemClock.elapsedRealtime()
        // Seeds the hourly-bell counter with the hours already completed, so a resumed session
        // only rings hours still to come.
        medLastElapsedHourFired = medElapsedSeconds / 3600
        medRemainingSeconds = if (cfg.meditationMode == "countdown") {
            if (resume && initialRemaining > 0) initialRemaining else (medTotalSeconds - medElapsedSeconds).coerceAtLeast(0)
        } else {
            0
        }
    }

    /**
     * The resume flag is read before the pending fields are cleared. Counters are filled before
     * clearPlaybackState, which does not touch them. A resumed session skips the start bell and
     * focus request, so a handoff from the UI continues without a second bell.
     */
    private fun startMeditationSession(cfg: MorningAlarmConfig) {
        val resumeMeditation = pendingMedResumeMode
        prepopulateMeditationCounters(cfg)
        pendingMedResumeMode = false
        pendingMedInitialElapsedSec = 0
        pendingMedInitialRemainingSec = 0
        clearPlaybackState()

        val nm = getSystemService(NotificationManager::class.java)
        // Cancels the meditation pre-reminder alert, which is no longer needed once the session
        // runs.
        nm?.cancel(MorningAlarmScheduler.PRE_MEDITATION_NOTIFICATION_ID)

        activeStage = "meditation"
        // Baseline for the 15-second notification throttle in the tick.
        lastNotificationUpdateSec = medElapsedSeconds

        publishSnapshot(true)
        if (!resumeMeditation) {
            requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, AudioAttributes.USAGE_MEDIA)
            playBundledAudioOnce(PracticeRuntimeConstants.get(this).bellStartAsset, AudioAttributes.USAGE_MEDIA)
        }
        updateNotification(buildMeditationNotification())
        mainHandler.postDelayed(meditationTickRunnable, 1000L)
        Log.i(
            TAG,
            "Meditation started mode=${cfg.meditationMode} minutes=${cfg.meditationMinutes} resume=$resumeMeditation elapsed=$medElapsedSeconds rem=$medRemainingSeconds"
        )
    }

    /**
     * Runs every second. It recomputes elapsed time from the anchor; in countdown mode it ends the
     * session at zero remaining. In open-ended mode it rings either once per full elapsed hour or
     * at each clock top of the hour. It refreshes the notification at most every 15 s and reposts
     * itself only while still meditating, unpaused and not stopped.
     */
    private val meditationTickRunnable = object : Runnable {
        override fun run() {
            if (activeStage != "meditation" || isPaused || isStoppedByUser) return

            val elapsedWallSec = ((SystemClock.elapsedRealtime() - medAnchorElapsedRealtimeMs) / 1000L).toInt().coerceAtLeast(0)
            medElapsedSeconds = medBaseElapsedSeconds + elapsedWallSec
            // A countdown with a total of 0 (minutes not positive) is handled as open-ended.
            if (activeConfig.meditationMode == "countdown" && medTotalSeconds > 0) {
                medRemainingSeconds = (medTotalSeconds - medElapsedSeconds).coerceAtLeast(0)
                publishSnapshot(true)
                // Completion takes over and does not repost, so the tick chain ends here.
                if (medRemainingSeconds <= 0) {
                    onMeditationCompleted()
                    return
                }
            } else {
                publishSnapshot(true)
                if (activeConfig.meditationBellMode == "elapsed") {
                    // Example: elapsed 7300 s gives 2 hours; if the last hour fired was 1, the
                    // bell rings now, announces 2 hours, and the counter moves to 2.
                    val elapsedHrs = medElapsedSeconds / 3600
                    if (elapsedHrs > medLastElapsedHourFired) {
                        medLastElapsedHourFired = elapsedHrs
                        val clockHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                        triggerHourlyMeditationBell(clockHour, elapsedHrs)
                    }
                } else {
                    val calNow = Calendar.getInstance()
                    val clockHour = calNow.get(Calendar.HOUR_OF_DAY)
                    // The scheduler decides from minute, second and the last key whether this tick
                    // is the top of the hour; the key is stored so each hour chimes once.
                    val hourKey = "${calNow.get(Calendar.YEAR)}-${calNow.get(Calendar.DAY_OF_YEAR)}-$clockHour"
                    if (MorningAlarmScheduler.shouldTriggerClockHourlyChime(
                            calNow.get(Calendar.MINUTE),
                            calNow.get(Calendar.SECOND),
                            hourKey,
                            lastChimedClockHourKey
                        )
                    ) {
                        lastChimedClockHourKey = hourKey
                        // Clamped to at least 1, so a clock chime during the first hour still
                        // announces one hour.
                        val roundedElapsedHrs = (medElapsedSeconds / 3600).coerceAtLeast(1)
                        triggerHourlyMeditationBell(clockHour, roundedElapsedHrs)
                    }
                }
            }

            // Also refreshes when elapsed falls below the last value, so the throttle cannot
            // freeze after the counters are rebuilt.
            if (medElapsedSeconds - lastNotificationUpdateSec >= 15 || medElapsedSeconds < lastNotificationUpdateSec) {
                lastNotificationUpdateSec = medElapsedSeconds
                updateNotification(buildMeditationNotification())
            }

            mainHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Rings the interval bell, then speaks the scheduler's announcement if it is not blank and
     * meditation is still running. This speech never ends the service.
     */
    private fun triggerHourlyMeditationBell(clockHour: Int, elapsedHours: Int) {
        val announcement = MorningAlarmScheduler.buildHourlyBellAnnouncement(
            activeConfig.meditationBellMode,
            clockHour,
            elapsedHours
        )
        playBundledAudioOnce(
            PracticeRuntimeConstants.get(this).bellIntervalAsset,
            AudioAttributes.USAGE_MEDIA
        ) {
            if (announcement.isNotBlank() && !isStoppedByUser && activeStage == "meditation") {
                speakServiceTts(announcement, AudioAttributes.USAGE_MEDIA, stopServiceOnDone = false)
            }
        }
    }

    /**
     * The sati timer starts from the remaining seconds taken from the intent (at least 1) and
     * anchors to now. The notification baseline is set to that value.
     */
    private fun startDailySatiSession() {
        clearPlaybackState()
        activeStage = "daily_sati"
        satiAnchorRemainingSeconds = satiRemainingSeconds.coerceAtLeast(1)
        satiAnchorElapsedRealtimeMs = SystemClock.elapsedRealtime()
        lastNotificationUpdateSec = satiRemainingSeconds
        publishSnapshot(true)
        updateNotification(buildDailySatiNotification())
        mainHandler.postDelayed(dailySatiTickRunnable, 1000L)
        Log.i(TAG, "Daily Sati background started mode=$satiMode level=$satiLevel step=$satiStepIdx rem=$satiRemainingSeconds")
    }

    /**
     * Each second, remaining = anchor remaining − wall seconds since the anchor. At zero it
     * delivers a cue, advances to the next step (staying on the last), and re-anchors with that
     * step's length. Example: with steps of 60, 120 and 300 s, starting at index 0, the cue fires
     * after 60 s and the next one waits 120 s.
     */
    private val dailySatiTickRunnable = object : Runnable {
        override fun run() {
            if (activeStage != "daily_sati" || isStoppedByUser) return
            val elapsedWallSec = ((SystemClock.elapsedRealtime() - satiAnchorElapsedRealtimeMs) / 1000L).toInt().coerceAtLeast(0)
            satiRemainingSeconds = (satiAnchorRemainingSeconds - elapsedWallSec).coerceAtLeast(0)
            publishSnapshot(true)
            if (satiRemainingSeconds <= 0) {
                deliverDailySatiCue()
                val satiStepsSec = PracticeRuntimeConstants.get(this@MorningAlarmService).satiStepsSec
                // The last step repeats indefinitely; the extra clamp keeps the read in range even
                // if the list shrank.
                if (satiStepIdx < satiStepsSec.size - 1) satiStepIdx++
                val nextStep = satiStepsSec[satiStepIdx.coerceIn(0, satiStepsSec.size - 1)]
                satiAnchorRemainingSeconds = nextStep
                satiAnchorElapsedRealtimeMs = SystemClock.elapsedRealtime()
                satiRemainingSeconds = nextStep
                lastNotificationUpdateSec = nextStep
                publishSnapshot(true)
                updateNotification(buildDailySatiNotification())
            } else {
                // The absolute difference is used because remaining counts down, so a gap of 15 s
                // in either direction triggers a refresh.
                if (abs(lastNotificationUpdateSec - satiRemainingSeconds) >= 15) {
                    lastNotificationUpdateSec = satiRemainingSeconds
                    updateNotification(buildDailySatiNotification())
                }
            }
            mainHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Silent level returns before the cue index moves. Otherwise it takes the next cue cyclically
     * (the cue list must be non-empty for the modulo), rings the bell, and speaks the cue only at
     * "normal" level.
     */
    private fun deliverDailySatiCue() {
        if (satiLevel == "silent") return
        val cues = PracticeRuntimeConstants.get(this).satiCuesFor(satiMode)
        val cue = cues[satiCueIdx % cues.size]
        satiCueIdx++
        playBundledAudioOnce(
            PracticeRuntimeConstants.get(this).bellIntervalAsset,
            AudioAttributes.USAGE_MEDIA
        ) {
            // Checked again after the bell, since the user may have stopped or the stage may have
            // changed while it rang.
            if (!isStoppedByUser && activeStage == "daily_sati" && satiLevel == "normal") {
                speakServiceTts(cue, AudioAttributes.USAGE_MEDIA, stopServiceOnDone = false)
            }
        }
    }

    /**
     * The step label uses whole hours from 3600 s upward, otherwise whole minutes. For example,
     * 5400 s shows as 1 hour because integer division drops the half hour. Remaining time shows as
     * mm:ss, so 125 s displays as 02:05.
     */
    private fun buildDailySatiNotification(): Notification {
        val satiStepsSec = PracticeRuntimeConstants.get(this).satiStepsSec
        val stepSec = satiStepsSec[satiStepIdx.coerceIn(0, satiStepsSec.size - 1)]
        val stepLabel = if (stepSec >= 3600) "${stepSec / 3600}시간" else "${stepSec / 60}분"
        val remMin = satiRemainingSeconds / 60
        val remSec = satiRemainingSeconds % 60
        val contentIntent = buildContentPendingIntent("daily_sati")
        return NotificationCompat.Builder(this, PLAYBACK_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_buddha)
            .setContentTitle("🚶 일상 사띠 진행 중 (${satiStepIdx + 1}단계 · $stepLabel 여백)")
            .setContentText(String.format(Locale.US, "다음 알림까지 %02d:%02d", remMin, remSec))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .addAction(0, "정진 종료", serviceActionPendingIntent(4419, ACTION_STOP_SERVICE))
            .build()
    }

    /**
     * Stops the tick, records the completion outcome for the UI, plays the end bell, and only
     * after it finishes posts the notice and ends the service.
     */
    private fun onMeditationCompleted() {
        mainHandler.removeCallbacks(meditationTickRunnable)
        lastBackgroundPracticeOutcome = "completed:meditation"
        playBundledAudioOnce(
            PracticeRuntimeConstants.get(this).bellEndAsset,
            AudioAttributes.USAGE_MEDIA
        ) {
            showCompletionNotice(
                "🧘 좌선 명상 완료 (${activeConfig.meditationMinutes}분)",
                "설정한 좌선 명상 시간을 원만하게 마쳤습니다."
            )
            stopAndFinish()
        }
    }

    /**
     * For puja, it pauses the player or re-requests focus and resumes it. For meditation, it flips
     * the flag and, on resume, re-anchors base and time so paused time is not counted; for
     * example, paused at 600 s and resumed 5 minutes later, the next tick reads 601. Any other
     * stage is stopped.
     */
    private fun handleTogglePause() {
        if (activeStage == "puja") {
            val mp = mediaPlayer ?: return
            if (mp.isPlaying) {
                mp.pause()
                isPaused = true
            } else {
                requestFocus(AudioManager.AUDIOFOCUS_GAIN, AudioAttributes.USAGE_MEDIA)
                mp.start()
                isPaused = false
            }
            // The snapshot reports playing as the opposite of paused, so the UI sees the new state
            // at once.
            publishSnapshot(!isPaused)
            updateNotification(buildPujaNotification(activeConfig.pujaVariant, isPaused))
        } else if (activeStage == "meditation") {
            isPaused = !isPaused
            if (!isPaused) {
                medBaseElapsedSeconds = medElapsedSeconds
                medAnchorElapsedRealtimeMs = SystemClock.elapsedRealtime()
                mainHandler.removeCallbacks(meditationTickRunnable)
                mainHandler.postDelayed(meditationTickRunnable, 1000L)
            } else {
                mainHandler.removeCallbacks(meditationTickRunnable)
            }
            publishSnapshot(!isPaused)
            updateNotification(buildMeditationNotification())
        } else {
            stopAndFinish()
        }
    }

    /**
     * Loops until released. If the asset cannot be opened, nothing plays and mediaPlayer is left
     * unchanged.
     */
    private fun playAssetLooping(assetPath: String, streamType: Int) {
        val mp = createAssetMediaPlayer(
            assetPath = assetPath,
            usage = streamType,
            contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION,
            looping = true
        ) ?: return
        mp.start()
        mediaPlayer = mp
    }

    /**
     * Plays a bell once at full volume for holdDurationMs, then fades linearly to silence, and
     * finishes at maxDurationMs or at completion or error, whichever comes first. onFinished runs
     * at most once and carries the continuation, such as speech after the bell or stopping the
     * service.
     */
    private fun playBundledAudioOnce(
        assetPath: String,
        usage: Int,
        maxDurationMs: Long = MorningAlarmScheduler.BELL_CHIME_TOTAL_MS,
        holdDurationMs: Long = MorningAlarmScheduler.BELL_CHIME_HOLD_MS,
        onFinished: (() -> Unit)? = null
    ) {
        val mp = createAssetMediaPlayer(
            assetPath = assetPath,
            usage = usage,
            contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION,
            looping = false
        ) ?: run {
            // When the asset cannot be opened, the continuation still runs, so bell-then-speech or
            // bell-then-stop chains go on without the sound.
            onFinished?.invoke()
            return
        }
        // This flag makes finishing idempotent across the completion, error and fade-timeout
        // paths, and it also halts the fade loop.
        val finished = AtomicBoolean(false)
        fun finishBundledPlayer() = finishPlayer(finished, this, mp) { onFinished?.invoke() }
        mp.setOnCompletionListener { finishBundledPlayer() }
        mp.setOnErrorListener { _, _, _ ->
            finishBundledPlayer()
            true
        }
        // Takes over the shared player slot, releasing whatever was playing, such as a looping
        // alarm, before starting.
        releaseMediaPlayer()
        mediaPlayer = mp
        val baseVolume = MorningAlarmScheduler.getSoundVolumeScale(this)
        mp.setVolume(baseVolume, baseVolume)
        mp.start()
        // Example with hypothetical values: total 3000 and hold 1000 give a 2000 ms fade, so at
        // 2000 ms elapsed the volume is half of base. Hold is clamped to total − 100, so total 250
        // with hold 500 becomes hold 150 and a 100 ms fade.
        val safeTotal = maxDurationMs.coerceAtLeast(250L)
        val safeHold = holdDurationMs.coerceIn(0L, safeTotal - 100L)
        val fadeDuration = (safeTotal - safeHold).coerceAtLeast(100L)
        val startTime = SystemClock.elapsedRealtime()
        val fadeRunnable = object : Runnable {
            override fun run() {
                if (finished.get()) return
                val elapsed = SystemClock.elapsedRealtime() - startTime
                if (elapsed >= safeTotal) {
                    finishBundledPlayer()
                    return
                }
                val vol = if (elapsed <= safeHold) {
                    baseVolume
                } else {
                    val fadeProgress = (elapsed - safeHold).toFloat() / fadeDuration.toFloat()
                    (baseVolume * (1f - fadeProgress)).coerceAtLeast(0f)
                }
                runCatching { mp.setVolume(vol, vol) }
                // Volume steps every 20 ms until the total time is reached.
                mainHandler.postDelayed(this, 20L)
            }
        }
        bellFadeRunnable = fadeRunnable
        mainHandler.postDelayed(fadeRunnable, 20L)
    }

    /**
     * First tries a direct asset descriptor, which AssetManager only provides for assets stored
     * uncompressed. If that fails, it falls back to a file copy from AudioAssetCache. It returns a
     * prepared player or null, and never throws.
     */
    private fun createAssetMediaPlayer(
        assetPath: String,
        usage: Int,
        contentType: Int,
        looping: Boolean
    ): MediaPlayer? {
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(contentType)
            .build()

        try {
            // The descriptor is closed when prepare returns; the player does not use it after
            // setDataSource.
            return assets.openFd(assetPath).use { afd ->
                MediaPlayer().apply {
                    setAudioAttributes(audioAttrs)
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    isLooping = looping
                    prepare()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "openFd failed for $assetPath (${e.message}), trying cached file fallback")
        }

        return try {
            // No cached copy means no player, so callers fall through to their failure paths.
            val cachedFile = AudioAssetCache.ensureCachedAsset(this, assetPath) ?: return null
            MediaPlayer().apply {
                setAudioAttributes(audioAttrs)
                setDataSource(cachedFile.absolutePath)
                isLooping = looping
                prepare()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fallback asset MediaPlayer failed for $assetPath: ${e.message}")
            null
        }
    }

    /**
     * The field is nulled first and the listeners are detached before stop, so stopping cannot
     * trigger a completion chain. Each step is isolated in runCatching.
     */
    private fun releaseMediaPlayer() {
        val mp = mediaPlayer
        mediaPlayer = null
        runCatching {
            mp?.setOnCompletionListener(null)
            mp?.setOnErrorListener(null)
        }
        runCatching { mp?.stop() }
        runCatching { mp?.release() }
    }

    /**
     * Alarm usage is tagged as sonification and everything else as speech. The result of the
     * request is ignored, so playback goes ahead even if focus is denied.
     */
    private fun requestFocus(focusGain: Int, usage: Int = AudioAttributes.USAGE_MEDIA) {
        val am = audioManager ?: return
        val req = AudioFocusRequest.Builder(focusGain)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(
                        if (usage == AudioAttributes.USAGE_ALARM) {
                            AudioAttributes.CONTENT_TYPE_SONIFICATION
                        } else {
                            AudioAttributes.CONTENT_TYPE_SPEECH
                        }
                    )
                    .build()
            )
            .build()
        audioFocusRequest = req
        try {
            am.requestAudioFocus(req)
        } catch (_: Exception) {
        }
    }

    /**
     * Does nothing when no request is recorded; otherwise it clears the record and abandons that
     * request, ignoring failures.
     */
    private fun abandonAudioFocus() {
        val req = audioFocusRequest ?: return
        audioFocusRequest = null
        try {
            audioManager?.abandonAudioFocusRequest(req)
        } catch (_: Exception) {
        }
    }

    /**
     * The pattern repeats from index 0 until stopVibration, which clearPlaybackState calls.
     */
    private fun triggerWakeVibration() {
        VibratorSupport.vibrateWaveform(this, longArrayOf(0, 600, 900, 600, 1200), 0)
    }

    private fun stopVibration() {
        VibratorSupport.cancel(this)
    }

    /**
     * Packs the current stage and progress into extras when each notification is built. With a
     * fixed request code and FLAG_UPDATE_CURRENT, each rebuild replaces the extras, so tapping any
     * of these notifications opens MainActivity with the latest values.
     */
    private fun buildContentPendingIntent(stage: String): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("alarm_triggered", true)
            putExtra("from_background_service", true)
            putExtra("alarm_stage", stage)
            putExtra("auto_morning_puja", activeConfig.autoMorningPuja)
            putExtra("auto_meditation", activeConfig.autoMeditationAfterPuja)
            putExtra("alarm_hour", triggerHour)
            putExtra("alarm_minute", triggerMinute)
            putExtra("service_position_sec", currentPujaPositionSec())
            putExtra("service_meditation_elapsed_sec", medElapsedSeconds)
            putExtra("service_meditation_remaining_sec", medRemainingSeconds)
        }
        return PendingIntent.getActivity(
            this,
            4412,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The stop button uses userNotificationStopIntent so its stop counts as a user stop for the
     * outcome. Other actions get a plain intent carrying only the action.
     */
    private fun serviceActionPendingIntent(requestCode: Int, action: String): PendingIntent {
        val intent = if (action == ACTION_STOP_SERVICE) {
            userNotificationStopIntent(this)
        } else {
            Intent(this, MorningAlarmService::class.java).apply { this.action = action }
        }
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Posted on the alarm channel with maximum priority and a full-screen intent. It is silent
     * because the MediaPlayer supplies the sound. Its buttons stop the alarm or start the chant
     * immediately.
     */
    private fun buildWakeNotification(cfg: MorningAlarmConfig, hour: Int, minute: Int): Notification {
        val timeTxt = String.format(Locale.US, "%02d:%02d", hour, minute)
        val details = if (cfg.pujaScheduleEnabled) {
            val pujaTxt = String.format(Locale.US, "%02d:%02d", cfg.pujaHour, cfg.pujaMinute)
            "$timeTxt 기상 알람 · 알람을 끄면 ${pujaTxt}에 아침예불을 자동 시작합니다."
        } else {
            "$timeTxt 아침 수행 시각입니다. 알람을 끄거나 아침예불을 바로 시작하세요."
        }
        val contentIntent = buildContentPendingIntent("wake")
        return NotificationCompat.Builder(this, ALARM_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_buddha)
            .setContentTitle("⏰ 깨달음에 이르는 길 · 기상 알람")
            .setContentText(details)
            .setStyle(NotificationCompat.BigTextStyle().bigText(details))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true)
            .addAction(0, "알람 끄기", serviceActionPendingIntent(4411, ACTION_STOP_SERVICE))
            .addAction(0, "아침예불 시작", serviceActionPendingIntent(4412, ACTION_START_PUJA_NOW))
            .build()
    }

    /**
     * The text states what happens after the chant: auto-chaining into meditation, the scheduled
     * meditation time, or a hint to open the text. The toggle button's label follows the paused
     * state.
     */
    private fun buildPujaNotification(variant: String, paused: Boolean): Notification {
        val badge = if (variant == "8") "8" else "5"
        val chained = activeConfig.shouldChainMeditationAfterPuja()
        val nextStepText = if (chained) {
            "끝나면 좌선 명상으로 자동 이어집니다."
        } else if (activeConfig.meditationScheduleEnabled) {
            String.format(Locale.US, "끝난 뒤 좌선은 예약 시각(%02d:%02d)에 시작합니다.", activeConfig.meditationHour, activeConfig.meditationMinute)
        } else {
            "탭하면 예불 독송문 화면을 엽니다."
        }
        val bodyText = (if (paused) "일시정지됨 · " else "백그라운드 자동 재생 중 · ") + nextStepText
        val contentIntent = buildContentPendingIntent("puja")
        val toggleLabel = if (paused) "계속 재생" else "일시정지"
        return NotificationCompat.Builder(this, PLAYBACK_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_buddha)
            .setContentTitle("🌅 아침예불 (${badge}계) · 원음 독송")
            .setContentText(bodyText)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .addAction(0, toggleLabel, serviceActionPendingIntent(4413, ACTION_TOGGLE_PAUSE))
            .addAction(0, "종료", serviceActionPendingIntent(4414, ACTION_STOP_SERVICE))
            .build()
    }

    /**
     * Countdown mode shows remaining mm:ss; open-ended mode shows elapsed mm:ss and the bell mode.
     * Minutes are not capped, so 2 hours displays as 120:00.
     */
    private fun buildMeditationNotification(): Notification {
        val isCountdown = activeConfig.meditationMode == "countdown"
        val bodyText = if (isCountdown && medTotalSeconds > 0) {
            val remMin = medRemainingSeconds / 60
            val remSec = medRemainingSeconds % 60
            val statePrefix = if (!isPaused) "정진 중 · " else "일시정지 · "
            String.format(Locale.US, "%s남은 시간 %02d:%02d", statePrefix, remMin, remSec)
        } else {
            val elapMin = medElapsedSeconds / 60
            val elapSec = medElapsedSeconds % 60
            val statePrefix = if (!isPaused) "자유 좌선 중 · " else "일시정지 · "
            val bellDisplay = if (activeConfig.meditationBellMode == "elapsed") {
                "1시간 경과 타종"
            } else {
                "매시 정각 타종"
            }
            String.format(Locale.US, "%s경과 %02d:%02d (%s)", statePrefix, elapMin, elapSec, bellDisplay)
        }
        val contentIntent = buildContentPendingIntent("meditation")
        val toggleLabel = if (isPaused) "재개" else "일시정지"
        return NotificationCompat.Builder(this, PLAYBACK_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_buddha)
            .setContentTitle("🧘 깨달음에 이르는 길 · 좌선 명상")
            .setContentText(bodyText)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .addAction(0, toggleLabel, serviceActionPendingIntent(4415, ACTION_TOGGLE_PAUSE))
            .addAction(0, "좌선 종료", serviceActionPendingIntent(4416, ACTION_STOP_SERVICE))
            .build()
    }

    /**
     * Reuses the foreground notification ID, so the banner updates in place. A SecurityException
     * is ignored.
     */
    private fun updateNotification(n: Notification) {
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            nm.notify(SERVICE_NOTIFICATION_ID, n)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Uses its own ID, so removing the foreground notification in stopAndFinish does not remove
     * this notice.
     */
    private fun showCompletionNotice(title: String, text: String) {
        try {
            val nm = getSystemService(NotificationManager::class.java) ?: return
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            val pendingIntent = PendingIntent.getActivity(
                this,
                4422,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val n = NotificationCompat.Builder(this, PLAYBACK_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_buddha)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            nm.notify(4422, n)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Returns the player position in whole seconds during puja, otherwise 0, and also 0 if the
     * player throws.
     */
    private fun currentPujaPositionSec(): Int {
        if (activeStage != "puja") return 0
        return try {
            ((mediaPlayer?.currentPosition ?: 0) / 1000).coerceAtLeast(0)
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Publishes the fields of every stage each time, so the UI can restore whichever stage is
     * active from one object.
     */
    private fun publishSnapshot(playing: Boolean) {
        currentSnapshot = ActiveServiceSnapshot(
            activeStage,
            playing,
            isPaused,
            activeConfig.pujaVariant,
            currentPujaPositionSec(),
            activeConfig.meditationMode,
            activeConfig.meditationMinutes,
            medElapsedSeconds,
            medRemainingSeconds,
            satiMode,
            satiLevel,
            satiStepIdx,
            satiRemainingSeconds,
            satiCueIdx,
            activeConfig.meditationBellMode
        )
    }

    /**
     * stopSelfResult ends the service only if no newer start arrived after latestStartId. Before
     * any start, it falls back to an unconditional stopSelf.
     */
    private fun stopServiceSafely() {
        val startId = latestStartId
        if (startId > 0) {
            stopSelfResult(startId)
        } else {
            stopSelf()
        }
    }

    /**
     * Sets the stop flag and clears the stage before teardown, so callbacks still running see the
     * stop. It then clears the snapshot if this instance owns it, releases the wake lock, removes
     * the foreground notification, and asks the system to stop.
     */
    private fun stopAndFinish() {
        isStoppedByUser = true
        activeStage = ""
        clearPlaybackState()
        if (currentInstance === this) {
            currentSnapshot = null
        }
        releaseServiceWakeLock()
        try {
            // Removes the notification along with foreground status; the explicit cancel below
            // covers the case where this call threw.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm?.cancel(SERVICE_NOTIFICATION_ID)
        stopServiceSafely()
    }

    /**
     * Runs the same playback teardown. It gives up ownership of the shared snapshot only if this
     * instance still holds it.
     */
    override fun onDestroy() {
        clearPlaybackState()
        if (currentInstance === this) {
            currentSnapshot = null
            currentInstance = null
        }
        releaseServiceWakeLock()
        super.onDestroy()
    }

    /**
     * Progress callbacks arrive off the main thread, so each one posts to the service's handler
     * before touching service state.
     */
    private class ServiceTtsProgressListener(
        private val stopServiceOnDone: Boolean,
        private val service: MorningAlarmService
    ) : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = Unit
        /**
         * Normal end of speech. It either ends the service (pre-reminder) or only frees the engine
         * (cues and announcements).
         */
        override fun onDone(utteranceId: String?) {
            service.mainHandler.post {
                if (stopServiceOnDone) service.stopAndFinish() else service.releaseReminderTts()
            }
        }
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            // A speech error is handled exactly like completion, so a failed utterance never
            // leaves the service running.
            service.mainHandler.post {
                if (stopServiceOnDone) service.stopAndFinish() else service.releaseReminderTts()
            }
        }
    }

    /**
     * The action strings and extra keys below are the intent contract shared by the builders in
     * this companion and by onStartCommand.
     */
    companion object {
        private const val TAG = "MorningAlarmService"
        /**
         * Shared by startForeground and updateNotification, so there is only ever one ongoing
         * banner.
         */
        private const val SERVICE_NOTIFICATION_ID = MorningAlarmScheduler.ALARM_NOTIFICATION_ID
        private const val ALARM_CHANNEL_ID = "quavifen_morning_alarm_v3"
        private const val PLAYBACK_CHANNEL_ID = "quavifen_alarm_playback_v1"
        private const val ACTION_START_STAGE = "com.quavifen.app.alarm.service.START_STAGE"
        private const val ACTION_STOP_SERVICE = "com.quavifen.app.alarm.service.STOP"
        private const val ACTION_TOGGLE_PAUSE = "com.quavifen.app.alarm.service.TOGGLE_PAUSE"
        private const val ACTION_START_MEDITATION_NOW = "com.quavifen.app.alarm.service.START_MEDITATION_NOW"
        private const val ACTION_START_PUJA_NOW = "com.quavifen.app.alarm.service.START_PUJA_NOW"
        private const val EXTRA_STAGE = "extra_stage"
        private const val EXTRA_HOUR = "extra_hour"
        private const val EXTRA_MINUTE = "extra_minute"
        private const val EXTRA_UI_LAUNCHING = "extra_ui_launching"
        private const val EXTRA_RESUME_MODE = "extra_resume_mode"
        private const val EXTRA_MED_MODE = "extra_med_mode"
        private const val EXTRA_MED_MINUTES = "extra_med_minutes"
        private const val EXTRA_BELL_MODE = "extra_bell_mode"
        private const val EXTRA_INITIAL_ELAPSED_SEC = "extra_initial_elapsed_sec"
        private const val EXTRA_INITIAL_REMAINING_SEC = "extra_initial_remaining_sec"
        private const val EXTRA_SATI_MODE = "extra_sati_mode"
        private const val EXTRA_SATI_LEVEL = "extra_sati_level"
        private const val EXTRA_SATI_STEP_IDX = "extra_sati_step_idx"
        private const val EXTRA_SATI_REMAINING_SEC = "extra_sati_remaining_sec"
        private const val EXTRA_SATI_CUE_IDX = "extra_sati_cue_idx"
        private const val EXTRA_USER_NOTIFICATION_STOP = "extra_user_notification_stop"

        /**
         * WAKE_TIMEOUT_MS is 3 minutes, PRE_REMINDER_TIMEOUT_MS 30 seconds, UI_HANDOFF_DELAY_MS
         * 1.2 seconds and WAKELOCK_MAX_MS 3 hours.
         */
        private const val WAKE_TIMEOUT_MS = 3 * 60 * 1000L
        private const val PRE_REMINDER_TIMEOUT_MS = 30 * 1000L
        private const val UI_HANDOFF_DELAY_MS = 1200L
        private const val WAKELOCK_MAX_MS = 3 * 60 * 60 * 1000L

        /**
         * Process-wide state read by the UI. It is volatile so writes from the service are visible
         * to readers on other threads.
         */
        @Volatile private var currentSnapshot: ActiveServiceSnapshot? = null
        @Volatile private var currentInstance: MorningAlarmService? = null
        @Volatile private var lastBackgroundPracticeOutcome: String? = null

        fun getSnapshot(): ActiveServiceSnapshot? = currentSnapshot

        /**
         * Ends a one-shot bell once: stops its fade loop, detaches the listeners, stops and releases
         * the player, clears the service's player field only if this player still owns it (another
         * may already have replaced it), then runs onFinished.
         */
        internal fun finishPlayer(
            completed: AtomicBoolean,
            service: MorningAlarmService,
            player: MediaPlayer,
            onFinished: () -> Unit
        ) {
            if (completed.get()) return
            completed.set(true)
            service.bellFadeRunnable?.let { service.mainHandler.removeCallbacks(it) }
            service.bellFadeRunnable = null
            runCatching {
                player.setOnCompletionListener(null)
                player.setOnErrorListener(null)
            }
            runCatching {
                if (player.isPlaying) player.pause()
                player.stop()
            }
            runCatching { player.release() }
            if (service.mediaPlayer === player) {
                service.mediaPlayer = null
            }
            onFinished()
        }

        /**
         * Read-once: returns the outcome and clears it, so each stop or completion is reported a
         * single time.
         */
        fun consumeBackgroundPracticeOutcome(): String? {
            val value = lastBackgroundPracticeOutcome
            lastBackgroundPracticeOutcome = null
            return value
        }

        /**
         * Builds a stage launch. Setting uiLaunching asks the service to wait for the handoff
         * check before playing in the background.
         */
        fun startStageIntent(
            context: Context,
            stage: String,
            hour: Int,
            minute: Int,
            uiLaunching: Boolean = false
        ): Intent {
            return Intent(context, MorningAlarmService::class.java).apply {
                action = ACTION_START_STAGE
                putExtra(EXTRA_STAGE, stage)
                putExtra(EXTRA_HOUR, hour)
                putExtra(EXTRA_MINUTE, minute)
                putExtra(EXTRA_UI_LAUNCHING, uiLaunching)
            }
        }

        /**
         * Hands a running meditation from the UI to the service. The elapsed and remaining seconds
         * let the countdown continue without a start bell.
         */
        fun handoffMeditationIntent(
            context: Context,
            medMode: String,
            medMinutes: Int,
            bellMode: String,
            elapsedSec: Int,
            remainingSec: Int
        ): Intent {
            return Intent(context, MorningAlarmService::class.java).apply {
                action = ACTION_START_STAGE
                putExtra(EXTRA_STAGE, "meditation")
                putExtra(EXTRA_RESUME_MODE, true)
                putExtra(EXTRA_MED_MODE, medMode)
                putExtra(EXTRA_MED_MINUTES, medMinutes)
                putExtra(EXTRA_BELL_MODE, bellMode)
                putExtra(EXTRA_INITIAL_ELAPSED_SEC, elapsedSec)
                putExtra(EXTRA_INITIAL_REMAINING_SEC, remainingSec)
            }
        }

        /**
         * Hands a running daily sati session to the service. The sati path reads these extras for
         * every daily_sati launch, with or without the resume flag.
         */
        fun handoffDailySatiIntent(
            context: Context,
            satiMode: String,
            satiLevel: String,
            stepIdx: Int,
            remainingSec: Int,
            cueIdx: Int
        ): Intent {
            return Intent(context, MorningAlarmService::class.java).apply {
                action = ACTION_START_STAGE
                putExtra(EXTRA_STAGE, "daily_sati")
                putExtra(EXTRA_RESUME_MODE, true)
                putExtra(EXTRA_SATI_MODE, satiMode)
                putExtra(EXTRA_SATI_LEVEL, satiLevel)
                putExtra(EXTRA_SATI_STEP_IDX, stepIdx)
                putExtra(EXTRA_SATI_REMAINING_SEC, remainingSec)
                putExtra(EXTRA_SATI_CUE_IDX, cueIdx)
            }
        }

        fun togglePauseIntent(context: Context): Intent {
            return Intent(context, MorningAlarmService::class.java).apply {
                action = ACTION_TOGGLE_PAUSE
            }
        }

        /**
         * The extra marks this stop as coming from the notification, which makes meditation and
         * sati record a stopped outcome.
         */
        fun userNotificationStopIntent(context: Context): Intent {
            return Intent(context, MorningAlarmService::class.java).apply {
                action = ACTION_STOP_SERVICE
                putExtra(EXTRA_USER_NOTIFICATION_STOP, true)
            }
        }

        /**
         * Stops through stopService, whose onDestroy performs the teardown. The snapshot is
         * cleared here at once, so the UI sees nothing active even before destroy runs.
         */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, MorningAlarmService::class.java))
            } catch (_: Exception) {
            }
            currentSnapshot = null
        }
    }
}
