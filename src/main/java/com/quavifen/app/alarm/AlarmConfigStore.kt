/*
 * Persists the morning alarm and the scheduled puja and meditation settings in one private
 * SharedPreferences file. load builds a MorningAlarmConfig from the stored values, uses defaults
 * for missing keys, and passes the result through normalized(). save normalizes first, writes
 * every field plus a has-saved flag, and returns the normalized copy, so callers should keep the
 * returned value rather than their input. loadRawJson uses that flag to tell a never-saved store
 * from one that holds defaults.
 */
package com.quavifen.app.alarm

import android.content.Context

/**
 * Persistent storage for alarm configuration in SharedPreferences.
 */
object AlarmConfigStore {
    private const val PREFS_NAME = "quavifen_alarm_prefs"
    private const val KEY_HAS_SAVED = "has_saved"

    private const val KEY_ENABLED = "enabled"
    private const val KEY_HOUR = "hour"
    private const val KEY_MINUTE = "minute"

    private const val KEY_AUTO_PUJA = "auto_morning_puja"
    private const val KEY_AUTO_MEDITATION = "auto_meditation_after_puja"
    private const val KEY_PUJA_ENABLED = "puja_schedule_enabled"
    private const val KEY_PUJA_HOUR = "puja_hour"
    private const val KEY_PUJA_MINUTE = "puja_minute"
    private const val KEY_MED_ENABLED = "meditation_schedule_enabled"
    private const val KEY_MED_HOUR = "meditation_hour"
    private const val KEY_MED_MINUTE = "meditation_minute"
    private const val KEY_PUJA_VARIANT = "puja_variant"
    private const val KEY_MED_MODE = "meditation_mode"
    private const val KEY_MED_MINUTES = "meditation_minutes"
    private const val KEY_MED_BELL_MODE = "meditation_bell_mode"
    private const val KEY_PUJA_PRE_ENABLED = "puja_pre_reminder_enabled"
    private const val KEY_PUJA_PRE_MINUTES = "puja_pre_reminder_minutes"
    private const val KEY_MED_PRE_ENABLED = "meditation_pre_reminder_enabled"
    private const val KEY_MED_PRE_MINUTES = "meditation_pre_reminder_minutes"

    fun loadRawJson(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Until save has run once, the raw JSON is an empty string, even though load would still
        // return a full default config.
        if (!prefs.getBoolean(KEY_HAS_SAVED, false)) return ""
        return load(context).toJson()
    }

    fun load(context: Context): MorningAlarmConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Each getter falls back to a default when its key is absent. For example, an empty store
        // gives the alarm at 5:00, puja at 5:20 and meditation at 5:50, and
        // autoMeditationAfterPuja is the only flag that defaults to true.
        val config =
            MorningAlarmConfig(
                enabled = prefs.getBoolean(KEY_ENABLED, false),
                hour = prefs.getInt(KEY_HOUR, 5),
                minute = prefs.getInt(KEY_MINUTE, 0),
                autoMorningPuja = prefs.getBoolean(KEY_AUTO_PUJA, false),
                pujaScheduleEnabled = prefs.getBoolean(KEY_PUJA_ENABLED, false),
                pujaHour = prefs.getInt(KEY_PUJA_HOUR, 5),
                pujaMinute = prefs.getInt(KEY_PUJA_MINUTE, 20),
                meditationScheduleEnabled = prefs.getBoolean(KEY_MED_ENABLED, false),
                meditationHour = prefs.getInt(KEY_MED_HOUR, 5),
                meditationMinute = prefs.getInt(KEY_MED_MINUTE, 50),
                autoMeditationAfterPuja = prefs.getBoolean(KEY_AUTO_MEDITATION, true),
                pujaVariant = prefs.getString(KEY_PUJA_VARIANT, "5") ?: "5",
                meditationMode = prefs.getString(KEY_MED_MODE, "free") ?: "free",
                meditationMinutes = prefs.getInt(KEY_MED_MINUTES, 30),
                meditationBellMode = prefs.getString(KEY_MED_BELL_MODE, "clock") ?: "clock",
                pujaPreReminderEnabled = prefs.getBoolean(KEY_PUJA_PRE_ENABLED, false),
                pujaPreReminderMinutes = prefs.getInt(KEY_PUJA_PRE_MINUTES, 10),
                meditationPreReminderEnabled = prefs.getBoolean(KEY_MED_PRE_ENABLED, false),
                meditationPreReminderMinutes = prefs.getInt(KEY_MED_PRE_MINUTES, 10),
            )
        // Normalizing on read as well means values that reached the file without going through
        // save still pass the same checks.
        return config.normalized()
    }

    fun save(
        context: Context,
        config: MorningAlarmConfig,
    ): MorningAlarmConfig {
        // Normalization happens before anything is written, so the stored values and the returned
        // object are the same normalized copy.
        val normalized = config.normalized()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // All keys go into one editor, and commit() writes them synchronously as a single batch,
        // so a later load sees the new values together.
        prefs
            .edit()
            .putBoolean(KEY_HAS_SAVED, true)
            .putBoolean(KEY_ENABLED, normalized.enabled)
            .putInt(KEY_HOUR, normalized.hour)
            .putInt(KEY_MINUTE, normalized.minute)
            .putBoolean(KEY_AUTO_PUJA, normalized.autoMorningPuja)
            .putBoolean(KEY_PUJA_ENABLED, normalized.pujaScheduleEnabled)
            .putInt(KEY_PUJA_HOUR, normalized.pujaHour)
            .putInt(KEY_PUJA_MINUTE, normalized.pujaMinute)
            .putBoolean(KEY_MED_ENABLED, normalized.meditationScheduleEnabled)
            .putInt(KEY_MED_HOUR, normalized.meditationHour)
            .putInt(KEY_MED_MINUTE, normalized.meditationMinute)
            .putBoolean(KEY_AUTO_MEDITATION, normalized.autoMeditationAfterPuja)
            .putString(KEY_PUJA_VARIANT, normalized.pujaVariant)
            .putString(KEY_MED_MODE, normalized.meditationMode)
            .putInt(KEY_MED_MINUTES, normalized.meditationMinutes)
            .putString(KEY_MED_BELL_MODE, normalized.meditationBellMode)
            .putBoolean(KEY_PUJA_PRE_ENABLED, normalized.pujaPreReminderEnabled)
            .putInt(KEY_PUJA_PRE_MINUTES, normalized.pujaPreReminderMinutes)
            .putBoolean(KEY_MED_PRE_ENABLED, normalized.meditationPreReminderEnabled)
            .putInt(KEY_MED_PRE_MINUTES, normalized.meditationPreReminderMinutes)
            .commit()
        return normalized
    }
}
