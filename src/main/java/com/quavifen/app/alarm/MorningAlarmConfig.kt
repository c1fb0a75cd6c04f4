/*
 * Holds the settings for a morning wake alarm and for separate puja and meditation schedules, and
 * converts them to and from a JSON string. Values are clamped by normalized() both when writing
 * (toJson) and when reading (fromJsonOrNull), so any config that passes through JSON lies within
 * range. fromJson always returns a config and falls back to all defaults on blank or unparseable
 * input. fromJsonOrNull returns null in those cases, so callers can tell "nothing stored" apart
 * from a stored default.
 */
package com.quavifen.app.alarm

import org.json.JSONException
import org.json.JSONObject

/**
 * The default values here match the fallbacks used in fromJsonOrNull, so a missing JSON key and an
 * omitted constructor argument give the same result.
 */
data class MorningAlarmConfig(
    val enabled: Boolean = false,
    val hour: Int = 5,
    val minute: Int = 0,
    val autoMorningPuja: Boolean = false,
    val pujaScheduleEnabled: Boolean = false,
    val pujaHour: Int = 5,
    val pujaMinute: Int = 20,
    val meditationScheduleEnabled: Boolean = false,
    val meditationHour: Int = 5,
    val meditationMinute: Int = 50,
    val autoMeditationAfterPuja: Boolean = true,
    val pujaVariant: String = "5",
    val meditationMode: String = "free",
    val meditationMinutes: Int = 30,
    val meditationBellMode: String = "clock",
    val pujaPreReminderEnabled: Boolean = false,
    val pujaPreReminderMinutes: Int = 10,
    val meditationPreReminderEnabled: Boolean = false,
    val meditationPreReminderMinutes: Int = 10
) {
    /**
     * Only the three schedule switches count. autoMorningPuja and the pre-reminder flags alone do
     * not make this true.
     */
    fun hasAnyScheduleEnabled(): Boolean =
        enabled || pujaScheduleEnabled || meditationScheduleEnabled

    /** Avoid starting a second puja from the main alarm when a dedicated puja schedule exists. */
    fun shouldAutoStartPujaOnWake(): Boolean =
        !pujaScheduleEnabled && autoMorningPuja

    /** Avoid chaining meditation after main alarm when a dedicated meditation schedule exists. */
    fun shouldChainMeditationAfterPuja(): Boolean =
        !meditationScheduleEnabled && autoMeditationAfterPuja

    /**
     * Out-of-range numbers are clamped to the nearest bound, for example hour 25 becomes 23,
     * minute -5 becomes 0 and meditationMinutes 0 becomes 1. Unknown strings fall back to the
     * default choice, for example pujaVariant "7" becomes "5". The Boolean flags pass through
     * unchanged.
     */
    fun normalized(): MorningAlarmConfig = copy(
        hour = hour.coerceIn(0, 23),
        minute = minute.coerceIn(0, 59),
        pujaHour = pujaHour.coerceIn(0, 23),
        pujaMinute = pujaMinute.coerceIn(0, 59),
        meditationHour = meditationHour.coerceIn(0, 23),
        meditationMinute = meditationMinute.coerceIn(0, 59),
        pujaVariant = if (pujaVariant == "8") "8" else "5",
        meditationMode = if (meditationMode == "countdown") "countdown" else "free",
        meditationMinutes = meditationMinutes.coerceIn(1, 360),
        meditationBellMode = if (meditationBellMode == "elapsed") "elapsed" else "clock",
        pujaPreReminderMinutes = pujaPreReminderMinutes.coerceIn(1, 120),
        meditationPreReminderMinutes = meditationPreReminderMinutes.coerceIn(1, 120)
    )

    /**
     * JSONObject.put can throw JSONException, and the annotation makes that checked exception
     * visible to Java callers.
     */
    @Throws(JSONException::class)
    fun toJson(): String {
        // Serializing the normalized copy means stored JSON never holds out-of-range values, even
        // if this instance was built with them.
        val normalized = this.normalized()
        // The keys written here must match the names read in fromJsonOrNull. Renaming one on only
        // one side makes that field load as its default.
        return JSONObject().apply {
            put("enabled", normalized.enabled)
            put("hour", normalized.hour)
            put("minute", normalized.minute)
            put("autoMorningPuja", normalized.autoMorningPuja)
            put("pujaScheduleEnabled", normalized.pujaScheduleEnabled)
            put("pujaHour", normalized.pujaHour)
            put("pujaMinute", normalized.pujaMinute)
            put("meditationScheduleEnabled", normalized.meditationScheduleEnabled)
            put("meditationHour", normalized.meditationHour)
            put("meditationMinute", normalized.meditationMinute)
            put("autoMeditationAfterPuja", normalized.autoMeditationAfterPuja)
            put("pujaVariant", normalized.pujaVariant)
            put("meditationMode", normalized.meditationMode)
            put("meditationMinutes", normalized.meditationMinutes)
            put("meditationBellMode", normalized.meditationBellMode)
            put("pujaPreReminderEnabled", normalized.pujaPreReminderEnabled)
            put("pujaPreReminderMinutes", normalized.pujaPreReminderMinutes)
            put("meditationPreReminderEnabled", normalized.meditationPreReminderEnabled)
            put("meditationPreReminderMinutes", normalized.meditationPreReminderMinutes)
        }.toString()
    }

    companion object {
        /**
         * Never returns null. Missing or broken data yields a config with every schedule disabled.
         */
        fun fromJson(raw: String?): MorningAlarmConfig {
            return fromJsonOrNull(raw) ?: MorningAlarmConfig()
        }

        fun fromJsonOrNull(raw: String?): MorningAlarmConfig? {
            // Null, empty and whitespace-only strings return null without attempting to parse.
            if (raw.isNullOrBlank()) return null
            return try {
                // A malformed string throws here and ends in the catch below. Each missing key
                // takes the fallback passed to its opt call.
                val j = JSONObject(raw)
                MorningAlarmConfig(
                    enabled = j.optBoolean("enabled", false),
                    hour = j.optInt("hour", 5),
                    minute = j.optInt("minute", 0),
                    autoMorningPuja = j.optBoolean("autoMorningPuja", false),
                    pujaScheduleEnabled = j.optBoolean("pujaScheduleEnabled", false),
                    pujaHour = j.optInt("pujaHour", 5),
                    pujaMinute = j.optInt("pujaMinute", 20),
                    meditationScheduleEnabled = j.optBoolean("meditationScheduleEnabled", false),
                    meditationHour = j.optInt("meditationHour", 5),
                    meditationMinute = j.optInt("meditationMinute", 50),
                    autoMeditationAfterPuja = j.optBoolean("autoMeditationAfterPuja", true),
                    pujaVariant = j.optString("pujaVariant", "5"),
                    meditationMode = j.optString("meditationMode", "free"),
                    meditationMinutes = j.optInt("meditationMinutes", 30),
                    meditationBellMode = j.optString("meditationBellMode", "clock"),
                    pujaPreReminderEnabled = j.optBoolean("pujaPreReminderEnabled", false),
                    pujaPreReminderMinutes = j.optInt("pujaPreReminderMinutes", 10),
                    meditationPreReminderEnabled = j.optBoolean("meditationPreReminderEnabled", false),
                    meditationPreReminderMinutes = j.optInt("meditationPreReminderMinutes", 10)
                ).normalized()
            } catch (e: Exception) {
                // Any exception makes the whole load return null rather than a partially filled
                // config, so fromJson then substitutes every default.
                null
            }
        }
    }
}
