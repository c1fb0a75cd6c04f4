/*
 * Loads practice settings from a JSON asset once per process and keeps the result in a shared
 * companion cache. get() reads text from the app assets, then from a few relative file paths, and
 * finally uses an empty object. parse() turns that text into this data class, putting a default in
 * place of each missing, blank or out-of-range value. The instance methods then answer lookups
 * against the parsed maps, sets and template.
 */
package com.quavifen.app.alarm

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Practice constants read from `ui/data/practice-constants.json`.
 *
 * Built-in defaults (cues, intervals, bell timings, audio asset names) are
 * used for anything missing or malformed, so loading never fails.
 */
data class PracticeRuntimeConstants(
  val rawJson: String,
  val bellTotalMs: Long,
  val bellHoldMs: Long,
  val bellStopFadeMs: Long,
  val bellVoiceGapMs: Long,
  val satiStepsSec: IntArray,
  val satiCues: Map<String, List<String>>,
  val audioCacheDir: String,
  val pujaAudioTemplate: String,
  val pujaBookKeys: Set<String>,
  val bellStartAsset: String,
  val bellIntervalAsset: String,
  val bellEndAsset: String,
) {
  /** Cues for a mode. Falls back to walk if mode not found. */
  fun satiCuesFor(mode: String): List<String> =
    satiCues[mode] ?: satiCues["walk"] ?: DEFAULT_FALLBACK_CUES

  /** Whether [bookKey] is one of the puja books. */
  fun isPujaBookKey(bookKey: String): Boolean = pujaBookKeys.contains(bookKey)

  /** Resolve the puja audio asset path for [variant] ("8", anything else means "5"). */
  fun pujaAssetPath(variant: String): String {
    // Any variant other than exactly "8", including "" or "08", selects "5"; e.g. "8" with the
    // default template gives data/audio/pandita/pandita-morning-8.mp3.
    val v = if (variant == "8") "8" else "5"
    return pujaAudioTemplate.replace("{variant}", v)
  }

  companion object {
    private const val ASSET_PATH = "ui/data/practice-constants.json"

    /**
     * Volatile so a thread that sees a non-null value in the unlocked check in get also sees the
     * fully built object.
     */
    @Volatile
    private var cached: PracticeRuntimeConstants? = null

    /** Default cue used when no cues are configured. */
    private val DEFAULT_FALLBACK_CUES = listOf("지금 이 순간의 호흡과 움직임을 있는 그대로 알아차립니다.")

    /** Default interval ladder in seconds. */
    private val DEFAULT_STEPS = intArrayOf(60, 180, 600, 1800, 3600)

    /** Default puja books when JSON missing. */
    private val DEFAULT_PUJA_BOOK_KEYS = setOf("pandita-morning-5", "pandita-morning-8")

    /**
     * Load (or reuse cached) constants. Falls back to well-formed defaults
     * if the JSON is missing or malformed.
     */
    fun get(context: Context? = null): PracticeRuntimeConstants {
      // Double-checked locking: the first read skips the lock once loaded, and the second read
      // inside the lock stops two racing callers from parsing twice. Whichever context the first
      // call passes fixes the source for the whole process, and later contexts are ignored.
      cached?.let { return it }
      synchronized(this) {
        cached?.let { return it }
        val raw = readRawJson(context)
        val parsed = parse(raw)
        cached = parsed
        return parsed
      }
    }

    /**
     * Any failure opening or reading the asset falls through silently to the file lookup.
     */
    private fun readRawJson(context: Context?): String {
      if (context != null) {
        try {
          return context.assets.open(ASSET_PATH).bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        } catch (_: Exception) {
          // fall through
        }
      }
      // Relative paths resolve against the process working directory, tried from two levels up
      // down to the directory itself; an unreadable file moves on to the next path.
      for (path in listOf(
        "../../$ASSET_PATH",
        "../$ASSET_PATH",
        ASSET_PATH,
      )) {
        val f = File(path)
        if (!f.isFile) continue
        return try {
          f.readText(Charsets.UTF_8)
        } catch (_: Exception) {
          continue
        }
      }
      // This parses to an empty object, so every field takes its default.
      return "{}"
    }

    private fun parse(raw: String): PracticeRuntimeConstants {
      // Malformed text becomes an empty object instead of an error.
      val root = try {
        JSONObject(raw)
      } catch (_: Exception) {
        JSONObject()
      }
      val bell = root.optJSONObject("bellChime")
      val stepsArr = root.optJSONArray("satiStepsSec")
      val steps = if (stepsArr != null && stepsArr.length() > 0) {
        // A non-numeric entry takes the default at the same index, or 60 past the end of the
        // default ladder, and values below 1 become 1; e.g. [30, "x", 0, 5, 9, 12] gives [30, 180,
        // 1, 5, 9, 12].
        IntArray(stepsArr.length()) { i -> stepsArr.optInt(i, DEFAULT_STEPS.getOrElse(i) { 60 }).coerceAtLeast(1) }
      } else {
        DEFAULT_STEPS
      }
      val cuesObj = root.optJSONObject("satiCues")
      val cues = mutableMapOf<String, List<String>>()
      if (cuesObj != null) {
        for (k in cuesObj.keys()) {
          val arr = cuesObj.optJSONArray(k) ?: continue
          if (arr.length() == 0) continue
          // Blank entries are dropped, and a mode left with no cues is not stored, so satiCuesFor
          // falls back for it.
          val list = (0 until arr.length()).mapNotNull { idx ->
            val s = arr.optString(idx)
            s.takeIf { it.isNotBlank() }
          }
          if (list.isNotEmpty()) cues[k] = list
        }
      }
      // With no usable modes, walk is seeded so lookups still return the default cue.
      if (cues.isEmpty()) cues["walk"] = DEFAULT_FALLBACK_CUES
      val pujaBooksArr = root.optJSONArray("pujaBookKeys")
      val pujaBooks = mutableSetOf<String>()
      if (pujaBooksArr != null) {
        for (i in 0 until pujaBooksArr.length()) {
          // Entries are trimmed and empties skipped; if none survive, the default book keys are
          // used.
          val s = pujaBooksArr.optString(i).trim()
          if (s.isNotEmpty()) pujaBooks.add(s)
        }
      }
      val bellAssets = root.optJSONObject("bellAssets")
      // Bell timings are clamped to floors, e.g. totalMs 100 becomes 250 and stopFadeMs 10 becomes
      // 40, and blank asset strings fall back exactly like missing ones.
      return PracticeRuntimeConstants(
        rawJson = if (raw.trim().startsWith("{")) raw else "{}",
        bellTotalMs = bell?.optLong("totalMs", 2000L)?.coerceAtLeast(250L) ?: 2000L,
        bellHoldMs = bell?.optLong("holdMs", 1000L)?.coerceAtLeast(0L) ?: 1000L,
        bellStopFadeMs = bell?.optLong("stopFadeMs", 250L)?.coerceAtLeast(40L) ?: 250L,
        bellVoiceGapMs = bell?.optLong("voiceGapMs", 150L)?.coerceAtLeast(0L) ?: 150L,
        satiStepsSec = steps,
        satiCues = cues,
        audioCacheDir = root.optString("audioCacheDir", "audio-cache-v2").takeIf { it.isNotBlank() } ?: "audio-cache-v2",
        pujaAudioTemplate = root.optString("pujaAudioTemplate", "data/audio/pandita/pandita-morning-{variant}.mp3").takeIf { it.isNotBlank() } ?: "data/audio/pandita/pandita-morning-{variant}.mp3",
        pujaBookKeys = if (pujaBooks.isNotEmpty()) pujaBooks else DEFAULT_PUJA_BOOK_KEYS,
        bellStartAsset = bellAssets?.optString("start", "data/audio/start_bell.wav")?.takeIf { it.isNotBlank() } ?: "data/audio/start_bell.wav",
        bellIntervalAsset = bellAssets?.optString("interval", "data/audio/interval_bell.wav")?.takeIf { it.isNotBlank() } ?: "data/audio/interval_bell.wav",
        bellEndAsset = bellAssets?.optString("end", "data/audio/end_bell.wav")?.takeIf { it.isNotBlank() } ?: "data/audio/end_bell.wav",
      )
    }
  }
}
