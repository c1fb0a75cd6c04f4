/*
 * Keeps an on-device cache of puja packs: it fetches a JSON catalog from the pack site, downloads
 * each new or changed pack's text, optional audio and optional sync file, and records them in a
 * JSON state file. syncIfDue gates each run on the auto-download preference, the 30-minute
 * interval and an in-flight flag, then runs syncPacks on a single background thread;
 * startPeriodicSync calls it on a main-thread timer. All state reads and writes go through
 * loadState and saveState under stateLock. getStateJson, loadPackContentJson and resolveCachedFile
 * serve that state and the cached files back to callers, and dismissNotice trims the pending
 * notice ids that each sync adds to.
 */
package com.quavifen.app.library

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object PujaPackSyncStore {
    private const val PREFS_NAME = "quavifen_ui_prefs"
    private const val KEY_AUTO_DOWNLOAD = "puja_pack_auto_download"
    /**
     * Thirty minutes, used both as the minimum gap between unforced syncs and as the delay between
     * timer ticks.
     */
    private const val SYNC_INTERVAL_MS = 30 * 60 * 1000L
    /**
     * The pack site, unless the system property quavifen.packs.base points elsewhere (such as a
     * local stand-in server).
     */
    private val SITE_BASE: String
        get() = System.getProperty("quavifen.packs.base")?.takeIf { it.isNotBlank() } ?: "https://packs.example/library"
    private val CATALOG_URL get() = "$SITE_BASE/catalog.json"
    /**
     * An audio entry's audioUrl is this prefix plus its relative path, so "abc/audio.mp3" becomes
     * the prefix followed by "abc/audio.mp3".
     */
    private const val CACHE_URL_PREFIX =
        "https://appassets.androidplatform.net/puja-pack-cache/"

    /**
     * Guards every state read-modify-write; JVM monitors are reentrant, so loadState and saveState
     * can take it again inside syncPacks's and dismissNotice's own synchronized blocks.
     */
    private val stateLock = Any()
    private val syncExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set by syncIfDue before queuing work and cleared in the worker's finally, so at most one
     * sync is queued or running at a time.
     */
    private val syncInFlight = AtomicBoolean(false)
    @Volatile private var periodicHandler: Handler? = null
    @Volatile private var periodicRunnable: Runnable? = null

    /**
     * Layout: puja_packs/state.json, plus puja_packs/packs/<safeId>/ holding text.txt or
     * text.html, audio.<ext> and sync.json.
     */
    private fun rootDir(context: Context): File =
        File(context.filesDir, "puja_packs").apply { mkdirs() }
    private fun packsDir(context: Context): File =
        File(rootDir(context), "packs").apply { mkdirs() }
    private fun stateFile(context: Context): File =
        File(rootDir(context), "state.json")

    /**
     * Maps every character outside letters, digits, dot, underscore and hyphen to an underscore,
     * so "ganesh aarti/1" becomes "ganesh_aarti_1"; the result is used both as the pack's folder
     * name and as its state key.
     */
    private fun safeId(raw: String): String =
        raw.replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * Defaults to true, so syncs run until the user turns the preference off.
     */
    fun isAutoDownloadEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO_DOWNLOAD, true)

    fun setAutoDownloadEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AUTO_DOWNLOAD, enabled)
            .apply()
    }

    /**
     * A missing file and an unparsable file both yield the same fresh state with lastSyncAt 0,
     * which makes the next unforced syncIfDue treat the sync as due.
     */
    private fun loadState(context: Context): JSONObject {
        synchronized(stateLock) {
            val file = stateFile(context)
            if (!file.exists()) {
                return JSONObject().apply {
                    put("lastSyncAt", 0L)
                    put("packs", JSONObject())
                    put("pendingNoticeIds", JSONArray())
                    put("dismissedIds", JSONArray())
                }
            }
            return try {
                JSONObject(file.readText(Charsets.UTF_8))
            } catch (_: Exception) {
                JSONObject().apply {
                    put("lastSyncAt", 0L)
                    put("packs", JSONObject())
                    put("pendingNoticeIds", JSONArray())
                    put("dismissedIds", JSONArray())
                }
            }
        }
    }

    private fun saveState(context: Context, state: JSONObject) {
        synchronized(stateLock) {
            val file = stateFile(context)
            // Write to a temp file first, then swap it in place of the state file
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(state.toString(), Charsets.UTF_8)
            if (file.exists()) file.delete()
            tmp.renameTo(file)
        }
    }

    /**
     * Takes paths relative to the packs directory, such as "abc/text.html", and returns null for
     * empty paths, paths containing "..", missing files, directories or any error while resolving.
     */
    fun resolveCachedFile(context: Context, relativePath: String): File? {
        val clean = relativePath.trimStart('/')
        if (clean.isEmpty() || clean.contains("..")) return null
        val file = File(packsDir(context), clean)
        val root = packsDir(context).canonicalPath
        return try {
            // Only hand out existing files that stay inside the packs directory
            val canonical = file.canonicalPath
            if (!canonical.startsWith(root) || !file.exists() || !file.isFile) null
            else file
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The first tick runs 2.5 seconds after the call and every 30 minutes after that, each on the
     * main looper; syncIfDue still applies the preference and interval checks on every tick.
     */
    fun startPeriodicSync(context: Context, onUpdated: () -> Unit) {
        val app = context.applicationContext
        // One handler posts every tick, so a second start can remove the tick that the first posted.
        val handler = periodicHandler ?: Handler(Looper.getMainLooper()).also { periodicHandler = it }
        periodicRunnable?.let { handler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                syncIfDue(app, force = false, onUpdated = onUpdated)
                handler.postDelayed(this, SYNC_INTERVAL_MS)
            }
        }
        periodicRunnable = runnable
        handler.postDelayed(runnable, 2500L)
    }

    /**
     * The handler is kept, so a later startPeriodicSync reuses it.
     */
    fun stopPeriodicSync() {
        periodicRunnable?.let { periodicHandler?.removeCallbacks(it) }
        periodicRunnable = null
    }

    /**
     * Returns true only when a sync was queued, and false when auto-download is off (unless
     * forced), when less than 30 minutes have passed since lastSyncAt (unless forced), or when
     * another sync is still in flight.
     */
    fun syncIfDue(
        context: Context,
        force: Boolean,
        onUpdated: () -> Unit
    ): Boolean {
        val app = context.applicationContext
        if (!force && !isAutoDownloadEnabled(app)) return false
        val state = loadState(app)
        val now = System.currentTimeMillis()
        val lastSync = state.optLong("lastSyncAt", 0L)
        // For example, with lastSyncAt 0 the difference is the full current time, far above the
        // interval, so the sync is due.
        if (!force && now - lastSync < SYNC_INTERVAL_MS) return false
        if (!syncInFlight.compareAndSet(false, true)) return false

        syncExecutor.execute {
            var updated = false
            try {
                // If the catalog fetch fails, the finally block still clears the flag; lastSyncAt
                // is left unchanged, so the next tick tries again.
                val catalogText = fetchText(CATALOG_URL) ?: return@execute
                updated = syncPacks(app, catalogText)
            } finally {
                syncInFlight.set(false)
                // onUpdated runs on the executor thread, not the main thread, and only when at
                // least one pack was stored.
                if (updated) onUpdated()
            }
        }
        return true
    }

    /**
     * Returns true if any pack was downloaded and recorded; any exception, such as malformed
     * catalog JSON, skips the state save and leaves the previous entries in place.
     */
    private fun syncPacks(context: Context, catalogJson: String): Boolean {
        var updated = false
        try {
            val root = JSONObject(catalogJson)
            val packsArr = root.optJSONArray("packs") ?: JSONArray()
            val state = loadState(context)
            val packsState = state.optJSONObject("packs") ?: JSONObject()
            val raised = linkedSetOf<String>()

            for (i in 0 until packsArr.length()) {
                val item = packsArr.optJSONObject(i) ?: continue
                val id = item.optString("id", "").trim()
                if (id.isEmpty()) continue
                val safeId = safeId(id)
                // Packs are matched by their sanitized id, and a change in version or updatedAt,
                // or a missing text file, triggers a fresh download.
                val version = item.optInt("version", 1)
                val updatedAt = item.optString("updatedAt", "")
                val textUrlRaw = item.optString("textUrl", "").trim()
                val textUrl = normalizeUrl(textUrlRaw)
                if (textUrl.isEmpty()) continue

                val prev = packsState.optJSONObject(safeId)
                val prevVersion = prev?.optInt("version", -1) ?: -1
                val prevUpdated = prev?.optString("updatedAt", "") ?: ""
                val currentFile = File(packsDir(context), safeId)
                currentFile.mkdirs()

                // Only a URL that literally ends in ".txt" is stored as text, so "a.txt?v=2" is
                // saved as html.
                val ext = when {
                    textUrl.lowercase(Locale.ROOT).endsWith(".txt") -> "txt"
                    else -> "html"
                }
                val textTarget = File(currentFile, "text.$ext")
                val needDownload = prev == null ||
                    prevVersion != version ||
                    prevUpdated != updatedAt ||
                    !textTarget.exists()
                if (!needDownload) continue
                // When the text download fails, the pack keeps its previous state entry and is
                // retried on the next sync.
                if (!downloadFile(textUrl, textTarget)) continue

                var audioFile = ""
                val audioUrl = normalizeUrl(item.optString("audioUrl", "").trim())
                if (audioUrl.isNotEmpty()) {
                    // For example, ".../song.OGG?x=1" gives "ogg", while a last path segment with
                    // no dot, such as "track", falls back to "mp3".
                    val audioExt = audioUrl.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp3")
                        .lowercase(Locale.ROOT)
                    val audioTarget = File(currentFile, "audio.$audioExt")
                    // When the audio or sync download fails, the entry is still recorded with an
                    // empty path, and it is not retried until version or updatedAt changes.
                    if (downloadFile(audioUrl, audioTarget)) {
                        audioFile = "$safeId/audio.$audioExt"
                    }
                }

                var syncFile = ""
                val syncUrl = normalizeUrl(item.optString("syncUrl", "").trim())
                if (syncUrl.isNotEmpty()) {
                    val syncTarget = File(currentFile, "sync.json")
                    if (downloadFile(syncUrl, syncTarget)) {
                        syncFile = "$safeId/sync.json"
                    }
                }

                val entry = JSONObject().apply {
                    put("id", safeId)
                    put("title", item.optString("title", safeId))
                    put("temple", item.optString("temple", ""))
                    put("pujaType", item.optString("pujaType", "morning"))
                    put("variant", item.optString("variant", ""))
                    put("version", version)
                    put("updatedAt", updatedAt)
                    put("description", item.optString("description", ""))
                    put("textFile", "$safeId/text.$ext")
                    put("textKind", if (ext == "txt") "text" else "html")
                    put("hasAudio", audioFile.isNotEmpty())
                    put("audioFile", audioFile)
                    put("audioUrl", if (audioFile.isNotEmpty()) CACHE_URL_PREFIX + audioFile else "")
                    put("syncFile", syncFile)
                    put("bundledDefault", item.optBoolean("bundledDefault", false))
                    put("downloadedAt", System.currentTimeMillis())
                }
                packsState.put(safeId, entry)
                // A notice is raised for every downloaded pack except a bundled default that is
                // being stored for the first time, so updates to bundled packs still raise one.
                if (!item.optBoolean("bundledDefault", false) || prev != null) {
                    raised.add(safeId)
                }
                updated = true
            }

            synchronized(stateLock) {
                // Notices dismissed while the packs were downloading stay dismissed: the pending ids
                // are read now, and this sync's new notices are added to them.
                val pending = loadState(context).optJSONArray("pendingNoticeIds") ?: JSONArray()
                val pendingSet = linkedSetOf<String>()
                for (i in 0 until pending.length()) {
                    pendingSet.add(pending.optString(i))
                }
                pendingSet.addAll(raised)
                // The state loaded at the start supplies the packs and timestamps, while the
                // pending ids come from the re-read above; dismissedIds is carried over from the
                // earlier load unchanged.
                state.put("lastSyncAt", System.currentTimeMillis())
                state.put("packs", packsState)
                state.put("pendingNoticeIds", JSONArray(pendingSet.toList()))
                saveState(context, state)
            }
        } catch (_: Exception) {
            // keep previous cache
        }
        return updated
    }

    /**
     * Flattens the packs map into an array in the order keys() yields them, and adds the current
     * preference alongside the stored fields.
     */
    fun getStateJson(context: Context): String {
        val state = loadState(context)
        val packs = state.optJSONObject("packs") ?: JSONObject()
        val list = JSONArray()
        val keys = packs.keys()
        while (keys.hasNext()) {
            packs.optJSONObject(keys.next())?.let { list.put(it) }
        }
        val out = JSONObject().apply {
            put("autoDownloadEnabled", isAutoDownloadEnabled(context))
            put("lastSyncAt", state.optLong("lastSyncAt", 0L))
            put("packs", list)
            put("pendingNoticeIds", state.optJSONArray("pendingNoticeIds") ?: JSONArray())
        }
        return out.toString()
    }

    /**
     * Returns an empty string when the pack is unknown or its text file cannot be resolved; a
     * missing sync file only leaves syncJson empty.
     */
    fun loadPackContentJson(context: Context, packId: String): String {
        val safeId = safeId(packId)
        val packs = loadState(context).optJSONObject("packs") ?: return ""
        val entry = packs.optJSONObject(safeId) ?: return ""
        val textRel = entry.optString("textFile", "")
        val textFile = resolveCachedFile(context, textRel) ?: return ""
        val syncRel = entry.optString("syncFile", "")
        val syncJson = syncRel?.takeIf { it.isNotEmpty() }?.let {
            resolveCachedFile(context, it)?.readText(Charsets.UTF_8)
        } ?: ""
        val out = JSONObject().apply {
            put("id", safeId)
            put("title", entry.optString("title", safeId))
            put("temple", entry.optString("temple", ""))
            put("pujaType", entry.optString("pujaType", "morning"))
            put("kind", entry.optString("textKind", "html"))
            put("content", textFile.readText(Charsets.UTF_8))
            put("hasAudio", entry.optBoolean("hasAudio", false))
            put("audioUrl", entry.optString("audioUrl", ""))
            put("syncJson", syncJson)
        }
        return out.toString()
    }

    /**
     * Passing "__all__", which safeId leaves unchanged, clears every pending id; any other id
     * removes just that one. Empty entries are dropped either way, and the method always returns
     * true.
     */
    fun dismissNotice(context: Context, packId: String): Boolean {
        val safeId = safeId(packId)
        synchronized(stateLock) {
            val state = loadState(context)
            val pending = state.optJSONArray("pendingNoticeIds") ?: JSONArray()
            val next = JSONArray()
            for (i in 0 until pending.length()) {
                val id = pending.optString(i)
                if (id.isNotEmpty() && id != safeId && safeId != "__all__") {
                    next.put(id)
                }
            }
            state.put("pendingNoticeIds", next)
            saveState(context, state)
        }
        return true
    }

    /**
     * Absolute http or https URLs pass through unchanged; "/a.txt" and "a.txt" both become
     * SITE_BASE + "/a.txt", and blank input yields "", which callers treat as having no URL.
     */
    private fun normalizeUrl(rawUrl: String): String {
        val url = rawUrl.trim()
        return when {
            url.startsWith("http://") || url.startsWith("https://") -> url
            url.startsWith("/") -> SITE_BASE + url
            url.isNotEmpty() -> "$SITE_BASE/$url"
            else -> ""
        }
    }

    /**
     * Returns null on a non-2xx status or any exception, and disconnects in every case.
     */
    private fun fetchText(urlStr: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                useCaches = false
            }
            val code = conn.responseCode
            if (code !in 200..299) return null
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Streams the body into a ".tmp" file beside the target and then renames it into place, so a
     * non-2xx response or a failed read leaves any existing target untouched; the result is
     * whether the rename succeeded.
     */
    private fun downloadFile(urlStr: String, target: File): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                useCaches = false
            }
            val code = conn.responseCode
            if (code !in 200..299) return false
            val tmp = File(target.parentFile, target.name + ".tmp")
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buf)
                        // A read of -1 marks end of stream; 0 also ends the loop.
                        if (read <= 0) break
                        out.write(buf, 0, read)
                    }
                }
            }
            if (target.exists()) target.delete()
            tmp.renameTo(target)
        } catch (_: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 20_000
}
