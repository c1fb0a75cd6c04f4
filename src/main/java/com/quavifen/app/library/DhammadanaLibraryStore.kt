/*
 * Keeps an on-device copy of a remote library catalog and the book files it lists, all under one
 * folder in the app's files directory. syncIfDue uses the timestamps in state.json to decide
 * whether to queue performSync on a single background thread. performSync asks for versions.json
 * with an ETag, then either refetches changed books one by one or reloads the whole catalog.json,
 * prunes local files to match, and saves the catalog and state together. Downloads run on a
 * two-thread pool, deduplicated by keys in activeDownloads; each file is written to a .part file,
 * verified, then moved into place. Sync, downloads and notice dismissal all write state.json under
 * stateLock, and sync re-reads books/notices before saving so concurrent writes survive;
 * getStateJson merges catalog and local cache facts into one JSON string.
 */
package com.quavifen.app.library

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// 도서 자료실 로컬 저장소 — versions.json / catalog.json 기반 동기화와 자료 파일 캐시 관리
object DhammadanaLibraryStore {
    // 사이트 주소 — 시스템 속성 quavifen.library.base 가 있으면 그 주소(예: 로컬 대역 서버)를 쓴다.
    val SITE_BASE: String
        get() = System.getProperty("quavifen.library.base")?.takeIf { it.isNotBlank() } ?: "https://library.example"
    /**
     * These are computed getters, so every access re-reads SITE_BASE and a later change to the
     * system property affects the next request.
     */
    private val API_BASE get() = "$SITE_BASE/api/v1"
    private val VERSIONS_URL get() = "$API_BASE/versions.json"
    private val CATALOG_URL get() = "$API_BASE/catalog.json"
    /**
     * The %s is filled with the raw book id in mergeIndividualBooks; the id is not passed through
     * safeId there.
     */
    private val BOOK_URL_FMT get() = "$API_BASE/books/%s.json"
    /**
     * A catalog whose schema differs, or whose schema_version is higher than
     * SUPPORTED_SCHEMA_VERSION, is rejected in fetchValidatedCatalog and sets schema_unsupported
     * in state.
     */
    private const val SUPPORTED_SCHEMA = "dhammadana-catalog"
    private const val SUPPORTED_SCHEMA_VERSION = 1
    /**
     * Besides spacing non-forced syncs, this is the default delay of PeriodicSyncRunnable and the
     * deferral applied once the daily retry cap is reached.
     */
    private const val SYNC_INTERVAL_MS = 6L * 60L * 60L * 1000L // 6시간
    /**
     * Counted per Seoul calendar day: after five backoff-scheduled retries on one day, each
     * further failure pushes the next attempt out by SYNC_INTERVAL_MS instead.
     */
    private const val MAX_DAILY_RETRIES = 5
    // 실패 횟수별 재시도 대기 — 1분, 5분, 15분, 30분, 1시간
    private val RETRY_BACKOFF_MS = longArrayOf(60_000L, 300_000L, 900_000L, 1_800_000L, 3_600_000L)
    private const val CONNECT_TIMEOUT_MS = 15000
    private const val READ_TIMEOUT_MS = 30000
    /**
     * Every download kind shares this pool: book files, covers, assets, and both the outer and
     * inner tasks of requestAudiobookDownload.
     */
    private const val MAX_CONCURRENT_DOWNLOADS = 2

    /**
     * One thread means at most one performSync runs at a time; syncInFlight also rejects requests
     * while one is queued or running.
     */
    private val syncExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val downloadExecutor: ExecutorService = Executors.newFixedThreadPool(MAX_CONCURRENT_DOWNLOADS)
    /**
     * Set by compareAndSet in syncIfDue and cleared in the task's finally block; getStateJson
     * reports it as sync_in_flight.
     */
    private val syncInFlight = AtomicBoolean(false)
    /**
     * Keys take the forms bookId::fileId, bookId::cover and bookId::audio:N; putIfAbsent on them
     * keeps a second request for the same key from queueing, and getStateJson matches the bookId::
     * prefix to flag books in progress.
     */
    private val activeDownloads = ConcurrentHashMap<String, String>() // key=bookId::fileId, value=phase
    /**
     * Guards reads and writes of state.json and catalog.json; JVM monitors are reentrant, so
     * helpers that call loadState or saveState while already holding it do not deadlock.
     */
    private val stateLock = Any()

    // 정기 동기화 스케줄러 — startPeriodicSync / stopPeriodicSync 로 시작·정지.
    @Volatile private var periodicHandler: Handler? = null
    /**
     * Holds the single pending runnable so startPeriodicSync can remove it before posting a
     * replacement and stopPeriodicSync can cancel it.
     */
    @Volatile private var periodicRunnable: Runnable? = null

    // ── 경로 ──
    private fun rootDir(context: Context): File = File(context.filesDir, "dhammadana").also { it.mkdirs() }
    private fun booksDir(context: Context): File = File(rootDir(context), "books").also { it.mkdirs() }
    private fun assetsDir(context: Context): File = File(rootDir(context), "assets").also { it.mkdirs() }
    /**
     * Not created here; whether this file exists is the "has a catalog" test in syncIfDue and
     * requestDownloadAllBooks.
     */
    private fun catalogFile(context: Context): File = File(rootDir(context), "catalog.json")
    private fun stateFile(context: Context): File = File(rootDir(context), "state.json")

    // ── User-Agent (설치된 패키지의 versionName) ──
    private fun userAgent(context: Context): String {
        // Falls back to a fixed version string when versionName is null or the package lookup
        // throws.
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.1.25"
        } catch (e: Exception) { "1.1.25" }
        return "Bodhimagga/$version (Android)"
    }

    // ── 유틸 ──
    private fun sha256Hex(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // Two lowercase hex digits per byte, giving a 64-character string for SHA-256.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Streams the file in 16 KiB chunks so large downloads are hashed without loading them whole
     * into memory.
     */
    private fun sha256File(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream; with a non-empty buffer it does not return 0
                // mid-stream.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // 파일시스템 경로용 ID 정리
    private fun safeId(raw: String): String = raw.replace(Regex("[^A-Za-z0-9._-]"), "_")

    // 상대 경로는 사이트 기준 절대 URL로 바꾼다.
    private fun normalizeUrl(rawUrl: String): String {
        // Examples: "/img/a.png" becomes SITE_BASE + "/img/a.png", "img/a.png" gets a slash
        // inserted, and a blank input returns "", which is why callers test isNotBlank before
        // downloading.
        val url = rawUrl.trim()
        return when {
            url.startsWith("https://") || url.startsWith("http://") -> url
            url.startsWith("/") -> "$SITE_BASE$url"
            url.isNotEmpty() -> "$SITE_BASE/$url"
            else -> ""
        }
    }

    /**
     * Strips the weak-validator prefix and surrounding quotes, so W/"abc" and "abc" both become
     * abc; null or blank gives "".
     */
    private fun cleanEtag(etag: String?): String {
        if (etag.isNullOrBlank()) return ""
        return etag.trim()
            .removePrefix("W/").removePrefix("w/")
            .trim()
            .trim('"')
    }

    /**
     * Hashes the normalized URL, so relative and absolute spellings of one asset share a cache
     * file. The extension comes from the path before any query: "cover.JPG?v=2" gives "jpg", while
     * "scan.tiff" or a name without a dot gives "bin".
     */
    private fun assetCacheFileName(rawUrl: String): String {
        val url = normalizeUrl(rawUrl)
        val ext = url.substringBefore('?').substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
            .let { if (it in setOf("jpg", "jpeg", "png", "webp", "gif", "svg")) it else "bin" }
        return sha256Hex(url.toByteArray(Charsets.UTF_8)) + "." + ext
    }

    /**
     * The "assets" path segment mirrors assetsDir, and the file name is the same hash name the
     * file is stored under.
     */
    private fun assetCacheUrl(rawUrl: String): String {
        return "https://appassets.androidplatform.net/dhammadana-cache/assets/" + assetCacheFileName(rawUrl)
    }

    // 상대 경로를 저장소 루트 안의 파일로만 해석한다. canonical 경로 기준으로 루트 밖 경로는 차단.
    fun resolveCachedFile(context: Context, relativePath: String): File? {
        val cleanPath = relativePath.trimStart('/')
        if (cleanPath.isEmpty() || cleanPath.contains("..")) return null

        val root = rootDir(context).canonicalFile
        val target = File(root, cleanPath).canonicalFile
        // The trailing separator keeps a sibling such as ".../dhammadana_x" from passing the
        // prefix test against ".../dhammadana".
        val rootPath = if (root.path.endsWith(File.separator)) root.path else root.path + File.separator
        if (!target.path.startsWith(rootPath) || !target.isFile) return null
        return target
    }

    // ── 원자적 파일 쓰기 ──
    private fun writeBytesAtomic(target: File, data: ByteArray) {
        target.parentFile?.mkdirs()
        // The temp file sits in the target's own folder so the rename stays on one filesystem; the
        // timestamp suffix keeps it apart from the ".part" name used by downloads.
        val tmp = File(target.parentFile, target.name + ".part." + System.currentTimeMillis())
        FileOutputStream(tmp).use { it.write(data) }
        replaceAtomically(tmp, target)
    }

    /**
     * Deletes any existing destination first because File.renameTo's behavior on an existing
     * target depends on the platform; if the rename still fails, it copies the bytes over and
     * removes the temp file.
     */
    private fun replaceAtomically(tmp: File, dest: File) {
        dest.parentFile?.mkdirs()
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }

    // ── 상태(state.json) ──
    private fun loadState(context: Context): JSONObject {
        // Each call parses a fresh object from disk, so callers mutate their own copy and must
        // save it to make changes stick.
        synchronized(stateLock) {
            val f = stateFile(context)
            if (f.isFile) {
                try {
                    return JSONObject(f.readText(Charsets.UTF_8))
                } catch (e: Exception) {
                    // 손상 상태파일 → 빈 상태에서 재시작 (카탈로그는 별도 파일)
                }
            }
            // Only these keys are seeded; other keys such as last_sync_at_ms are absent, so the
            // optX defaults at each read site apply.
            return JSONObject().apply {
                put("books", JSONObject())
                put("notices", JSONObject())
                put("failures", 0)
                put("daily_retry_count", 0)
            }
        }
    }

    private fun saveState(context: Context, state: JSONObject) {
        synchronized(stateLock) {
            // Written indented by two spaces, unlike the catalog, which is saved compact.
            writeBytesAtomic(stateFile(context), state.toString(2).toByteArray(Charsets.UTF_8))
        }
    }

    // 동기화가 시작할 때 읽은 상태에, 그동안 받기 기록·알림 닫기가 저장한 books/notices 를 다시 읽어 넣는다.
    // stateLock 안에서 부르고 같은 잠금 안에서 저장한다.
    private fun takeLatestBooksAndNotices(context: Context, state: JSONObject) {
        // performSync keeps one state object through its network calls, while recordDownloadedFile
        // and dismissNotice may save in between; taking their books/notices here keeps those
        // writes, while sync-owned keys (etags, failures, retry timers) come from the caller's
        // object.
        val latest = loadState(context)
        state.put("books", latest.optJSONObject("books") ?: JSONObject())
        state.put("notices", latest.optJSONObject("notices") ?: JSONObject())
    }

    // 동기화 상태 저장 — 최신 books/notices 를 넣어 같은 잠금 안에서 쓴다.
    private fun saveSyncState(context: Context, state: JSONObject) {
        synchronized(stateLock) {
            takeLatestBooksAndNotices(context, state)
            saveState(context, state)
        }
    }

    // 카탈로그 캐시 읽기
    private fun loadCatalog(context: Context): JSONObject? {
        // Missing and unparseable files both yield null, so performSync treats a corrupt catalog
        // like no catalog and fetches it whole.
        synchronized(stateLock) {
            val f = catalogFile(context)
            if (!f.isFile) return null
            return try {
                JSONObject(f.readText(Charsets.UTF_8))
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun saveCatalog(context: Context, catalog: JSONObject) {
        synchronized(stateLock) {
            writeBytesAtomic(catalogFile(context), catalog.toString().toByteArray(Charsets.UTF_8))
        }
    }

    // KST(Asia/Seoul) 일자 키 — 일일 재시도 카운트 기준
    private fun kstDayKey(nowMs: Long = System.currentTimeMillis()): String {
        // A new SimpleDateFormat per call because instances are not thread-safe. The key changes
        // at midnight Seoul time: 15:30 UTC already falls on the next Seoul day, nine hours ahead.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("Asia/Seoul")
        return sdf.format(Date(nowMs))
    }

    // ── HTTP GET (ETag/If-None-Match 지원) ──
    // 결과: 상태 코드, ETag 헤더, 본문(2xx 가 아니면 null)
    private data class ConditionalResult(val code: Int, val etag: String?, val body: String?)

    /**
     * Network failures surface as exceptions (responseCode performs the request) and are left to
     * callers; the connection is released in finally whatever happens.
     */
    private fun httpGetConditional(context: Context, urlStr: String, ifNoneMatch: String?): ConditionalResult {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", userAgent(context))
            conn.setRequestProperty("Accept", "application/json")
            if (!ifNoneMatch.isNullOrBlank()) {
                conn.setRequestProperty("If-None-Match", ifNoneMatch)
            }
            val code = conn.responseCode
            val etag = conn.getHeaderField("ETag")
            // The body is read only for 2xx because HttpURLConnection's inputStream throws for
            // error status codes.
            if (code in 200..299) {
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                return ConditionalResult(code, etag, body)
            }
            return ConditionalResult(code, etag, null)
        } finally {
            conn.disconnect()
        }
    }

    // ── 동기화 진입점 ──
    // 카탈로그가 있고 강제가 아니면 재시도 대기·동기화 주기(6시간) 안에서는 누락 자동 받기만 보완한다.
    fun syncIfDue(context: Context, force: Boolean, onUpdated: () -> Unit): Boolean {
        val now = System.currentTimeMillis()
        val state = loadState(context)
        val hasCatalog = catalogFile(context).isFile
        if (!force && hasCatalog) {
            val lastSync = state.optLong("last_sync_at_ms", 0L)
            val nextRetry = state.optLong("next_retry_at_ms", 0L)
            if (nextRetry > now) {
                // 재시도 대기 중 — 동기화는 보류하고 누락 자동 받기만 보완
                enqueueMissingAutoDownloads(context, onUpdated)
                return false
            }
            if (now - lastSync < SYNC_INTERVAL_MS) {
                enqueueMissingAutoDownloads(context, onUpdated)
                return false
            }
        }
        // When a sync is already queued or running this returns false without queueing missing
        // auto-downloads.
        if (!syncInFlight.compareAndSet(false, true)) return false
        // 네트워크 작업은 동기화 전용 스레드에서 실행
        syncExecutor.execute {
            try {
                // Uses the application context so the queued task does not keep a short-lived
                // context alive.
                performSync(context.applicationContext, force, onUpdated)
            } finally {
                syncInFlight.set(false)
                // onUpdated runs here on the sync thread, after success, failure or a schema
                // rejection alike.
                onUpdated()
            }
        }
        return true
    }

    // 정기 동기화 시작 — 즉시 한 번 확인하고 주기마다 다시 확인.
    fun startPeriodicSync(context: Context, onUpdated: () -> Unit) {
        // The first rerun is posted a full interval later whatever the immediate check did;
        // calling this again replaces the pending runnable, and the handler is created once on the
        // main looper and reused.
        val appCtx = context.applicationContext
        syncIfDue(appCtx, false, onUpdated)
        val handler = periodicHandler ?: Handler(Looper.getMainLooper()).also { periodicHandler = it }
        periodicRunnable?.let { handler.removeCallbacks(it) }
        val r = PeriodicSyncRunnable(appCtx, onUpdated)
        periodicRunnable = r
        handler.postDelayed(r, SYNC_INTERVAL_MS)
    }

    // 정기 동기화 정지.
    fun stopPeriodicSync() {
        // Only removes the posted runnable; the handler is kept for a later start.
        periodicRunnable?.let { periodicHandler?.removeCallbacks(it) }
        periodicRunnable = null
    }

    // 정기 동기화 러너 — 동기화 확인 후 다음 실행을 예약.
    private class PeriodicSyncRunnable(
        private val context: Context,
        private val onUpdated: () -> Unit
    ) : Runnable {
        override fun run() {
            // Runs on the main looper, so the state read below happens on that thread.
            val triggered = syncIfDue(context, false, onUpdated)
            if (triggered) {
                // 다음 주기 예약
                periodicHandler?.postDelayed(this, SYNC_INTERVAL_MS)
            } else {
                val state = loadState(context)
                val schemaUnsupported = state.optBoolean("schema_unsupported", false)
                // Returning without posting ends the periodic cycle until startPeriodicSync is
                // called again.
                if (schemaUnsupported) return // 스키마 미지원은 동기화 중지, 재시도 스케줄 생략
                val nextRetry = state.optLong("next_retry_at_ms", 0L)
                val now = System.currentTimeMillis()
                // Example: a retry due in four minutes reschedules this in four minutes instead of
                // six hours; a retry time already past means a six-hour wait.
                val delay = if (nextRetry > now) (nextRetry - now) else SYNC_INTERVAL_MS
                periodicHandler?.postDelayed(this, delay)
            }
        }
    }

    /**
     * Any exception from a request or JSON parse goes to the failure branch below. A null catalog
     * from a schema rejection returns early, skipping both success and failure bookkeeping, since
     * fetchValidatedCatalog saved state itself.
     */
    private fun performSync(context: Context, force: Boolean, onUpdated: () -> Unit) {
        val now = System.currentTimeMillis()
        val state = loadState(context)
        val currentCatalog = loadCatalog(context)
        try {
            // 1) versions.json ETag 조건부 조회
            val storedEtag = if (force || currentCatalog == null) null else state.optString("etag_versions", "").takeIf { it.isNotBlank() }
            val versionsRes = httpGetConditional(context, VERSIONS_URL, storedEtag)

            // A 304 is accepted only with a cached catalog; otherwise it reaches the status check
            // below and counts as a failure.
            if (versionsRes.code == 304 && currentCatalog != null) {
                // 무변화(304) — 카탈로그 본문 미재생성, 동기화 시점만 갱신
                state.put("last_sync_at_ms", now)
                state.put("last_error", JSONObject.NULL)
                state.put("failures", 0)
                state.put("next_retry_at_ms", 0L)
                saveSyncState(context, state)
                enqueueMissingAutoDownloads(context, onUpdated)
                return
            }

            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (versionsRes.code != 200 || versionsRes.body.isNullOrBlank()) {
                throw IllegalStateException("versions.json HTTP ${versionsRes.code}")
            }
            val versions = JSONObject(versionsRes.body)
            val versionsBooks = versions.optJSONObject("books") ?: JSONObject()
            val deprecated = versions.optBoolean("deprecated", false)

            // 2) 카탈로그 갱신 — 변경 권수가 적으면 개별 자료만, 아니면 catalog.json 전체
            var catalog = currentCatalog
            // A deprecated versions.json, a forced run or a missing cache always reloads
            // catalog.json. Otherwise, for example, three changed ids cost three per-book
            // requests, six cost one catalog.json request, and zero leave the cached catalog as
            // is.
            if (currentCatalog != null && !force && !deprecated) {
                val changedBookIds = collectChangedBookIds(currentCatalog, versionsBooks)
                if (changedBookIds.isNotEmpty()) {
                    if (changedBookIds.size <= 5) {
                        catalog = mergeIndividualBooks(context, currentCatalog, changedBookIds, versionsBooks)
                    } else {
                        catalog = fetchValidatedCatalog(context, state, currentCatalog)
                    }
                }
            } else {
                catalog = fetchValidatedCatalog(context, state, currentCatalog)
            }
            // Null only when the catalog's schema was rejected, whether reached directly or
            // through mergeIndividualBooks' fallback.
            if (catalog == null) return

            // 3) 동기화 성공 상태 반영 + 저장
            if (!versionsRes.etag.isNullOrBlank()) state.put("etag_versions", versionsRes.etag)
            state.put("last_sync_at_ms", now)
            state.put("last_error", JSONObject.NULL)
            state.put("failures", 0)
            state.put("next_retry_at_ms", 0L)
            // Cleared only here, after a catalog passed validation or the cached one was kept.
            state.put("schema_unsupported", false)

            // One lock around reconcile and both saves, so a recordDownloadedFile from a pool
            // thread can't slip between them and the written catalog matches the written state.
            synchronized(stateLock) {
                takeLatestBooksAndNotices(context, state)
                reconcileCatalogWithStorage(context, state, catalog)
                saveCatalog(context, catalog)
                saveState(context, state)
            }
            enqueueMissingAutoDownloads(context, onUpdated)
        } catch (e: Exception) {
            // 실패 처리 — KST 일자별 재시도 카운터 + 백오프
            val dayKey = kstDayKey(now)
            val storedDay = state.optString("retry_day_key", "")
            val dailyRetry = if (storedDay == dayKey) state.optInt("daily_retry_count", 0) else 0
            val failures = state.optInt("failures", 0)

            if (dailyRetry < MAX_DAILY_RETRIES) {
                val newDaily = dailyRetry + 1
                // The index uses the failure count before this failure: the first failure waits 60
                // s, the second 300 s, and the fifth and later are held at 3,600,000 ms by
                // coerceIn. The daily counter restarts at 0 when the Seoul day key changes.
                val backoff = RETRY_BACKOFF_MS[failures.coerceIn(0, RETRY_BACKOFF_MS.size - 1)]
                state.put("next_retry_at_ms", now + backoff)
                state.put("retry_day_key", dayKey)
                state.put("daily_retry_count", newDaily)
            } else {
                // 일일 재시도 상한 도달 → 정기 동기화 주기만큼 미룸
                state.put("next_retry_at_ms", now + SYNC_INTERVAL_MS)
                state.put("retry_day_key", dayKey)
                state.put("daily_retry_count", dailyRetry)
            }
            state.put("failures", failures + 1)
            state.put("last_error", e.message ?: "도서관 목록 확인 실패")
            // saveSyncState keeps the download records and notices saved since this sync began.
            saveSyncState(context, state)
        }
    }

    // cachedCatalog: 호출한 쪽이 이미 읽어 둔 카탈로그 캐시(없으면 null) — 304 응답이면 그대로 돌려준다.
    private fun fetchValidatedCatalog(context: Context, state: JSONObject, cachedCatalog: JSONObject?): JSONObject? {
        // The stored ETag is sent only when a cached catalog exists, so a 304 hands back that
        // cache unchanged. This mutates the passed state (etag_catalog, deprecated, successor_url)
        // and saves it only when rejecting the schema.
        val storedEtag = if (cachedCatalog != null) state.optString("etag_catalog", "") else ""
        val catRes = httpGetConditional(context, CATALOG_URL, storedEtag.ifBlank { null })
        if (catRes.code == 304) return cachedCatalog
        if (catRes.code != 200 || catRes.body.isNullOrBlank()) {
            throw IllegalStateException("catalog.json HTTP ${catRes.code}")
        }
        val catalog = JSONObject(catRes.body)
        val schema = catalog.optString("schema", "")
        // A missing schema_version counts as 1; for example 2 is rejected and 0 is accepted, as
        // long as schema matches.
        val schemaVersion = catalog.optInt("schema_version", 1)
        if (schema != SUPPORTED_SCHEMA || schemaVersion > SUPPORTED_SCHEMA_VERSION) {
            state.put("schema_unsupported", true)
            state.put("deprecated", catalog.optBoolean("deprecated", false))
            state.put("successor_url", catalog.optString("successor_url", ""))
            saveSyncState(context, state)
            return null
        }
        catRes.etag?.takeIf { it.isNotBlank() }?.let { state.put("etag_catalog", it) }
        state.put("deprecated", catalog.optBoolean("deprecated", false))
        state.put("successor_url", catalog.optString("successor_url", ""))
        return catalog
    }

    /**
     * An id counts as changed when the cache lacks it or its status, version or license_version
     * string differs; ids cached but absent from versions.json are appended as removals. With
     * duplicate ids in the cached array, the later entry wins.
     */
    private fun collectChangedBookIds(existingCatalog: JSONObject, verBooksObj: JSONObject): List<String> {
        val existingBooksMap = HashMap<String, JSONObject>()
        val existingBooksArr = existingCatalog.optJSONArray("books") ?: JSONArray()
        for (i in 0 until existingBooksArr.length()) {
            val el = existingBooksArr.optJSONObject(i) ?: continue
            existingBooksMap[el.optString("id")] = el
        }
        val changedIds = ArrayList<String>()
        val verBookKeys = verBooksObj.keys()
        while (verBookKeys.hasNext()) {
            val bookId = verBookKeys.next()
            val verBook = verBooksObj.optJSONObject(bookId) ?: continue
            val existBook = existingBooksMap[bookId]
            if (existBook == null ||
                existBook.optString("status") != verBook.optString("status") ||
                existBook.optString("version") != verBook.optString("version") ||
                existBook.optString("license_version") != verBook.optString("license_version")
            ) changedIds.add(bookId)
        }
        for (key in existingBooksMap.keys) {
            if (!verBooksObj.has(key)) changedIds.add(key)
        }
        return changedIds
    }

    private fun mergeIndividualBooks(
        context: Context,
        existingCatalog: JSONObject,
        changedIds: List<String>,
        verBooksObj: JSONObject
    ): JSONObject? {
        // Deep copy via a toString round trip, so a fallback to the full catalog returns without
        // having touched the caller's cached object.
        val updatedCatalog = JSONObject(existingCatalog.toString())
        // LinkedHashMap keeps the cached order; replaced books keep their position and new ids are
        // appended at the end.
        val updatedBooksMap = LinkedHashMap<String, JSONObject>()
        val existingBooksArr = updatedCatalog.optJSONArray("books") ?: JSONArray()
        for (i in 0 until existingBooksArr.length()) {
            val el = existingBooksArr.optJSONObject(i) ?: continue
            updatedBooksMap[el.optString("id")] = el
        }
        for (bookId in changedIds) {
            // An id present in the cache but missing from versions.json is a removal and needs no
            // request.
            if (!verBooksObj.has(bookId)) {
                updatedBooksMap.remove(bookId)
                continue
            }
            val bookUrl = String.format(Locale.US, BOOK_URL_FMT, bookId)
            // Per-book requests carry no ETag, so each one downloads the full book entry.
            val res = httpGetConditional(context, bookUrl, null)
            if (res.code != 200 || res.body.isNullOrBlank()) {
                // 개별 자료 실패 — 전체 카탈로그로 폴백
                return fetchValidatedCatalog(context, loadState(context), existingCatalog)
            }
            val bookObj = JSONObject(res.body)
            // An entry whose id doesn't match the requested one is not merged and also triggers
            // the full-catalog fallback.
            if (bookObj.optString("id") == bookId) updatedBooksMap[bookId] = bookObj
            else return fetchValidatedCatalog(context, loadState(context), existingCatalog)
        }
        val finalBooksArr = JSONArray()
        for (b in updatedBooksMap.values) finalBooksArr.put(b)
        updatedCatalog.put("books", finalBooksArr)
        return updatedCatalog
    }

    // 카탈로그 반영 후 로컬 상태 보정 — 배포 중단·받기 제한 자료 캐시 삭제와 알림, 변경 파일 stale 표시
    private fun reconcileCatalogWithStorage(context: Context, state: JSONObject, catalog: JSONObject) {
        // Per catalog book: withdrawn, then not downloadable, then downloadable, in that order, so
        // a withdrawn book always gets the withdrawn notice. Books only in state are handled after
        // the loop. Notices are created only when local files existed, so a book never stored
        // locally gets none.
        val booksState = state.optJSONObject("books") ?: JSONObject().also { state.put("books", it) }
        val notices = state.optJSONObject("notices") ?: JSONObject().also { state.put("notices", it) }
        val catalogBooks = catalog.optJSONArray("books") ?: JSONArray()
        val catalogIds = HashSet<String>()

        for (i in 0 until catalogBooks.length()) {
            val book = catalogBooks.optJSONObject(i) ?: continue
            val bookId = book.optString("id")
            if (bookId.isBlank()) continue
            catalogIds.add(bookId)
            // A book without status is treated as active.
            val status = book.optString("status", "active")
            val appPerm = book.optJSONObject("app")
            // A book with no app object counts as not downloadable.
            val downloadAllowed = appPerm?.optBoolean("download", false) ?: false
            // An entry is created for every catalog book, so booksState ends up holding each
            // catalog id plus any older ones.
            val bookState = booksState.optJSONObject(bookId) ?: JSONObject().also { booksState.put(bookId, it) }
            val hasLocal = hasAnyCachedFiles(context, bookId)

            if (status == "withdrawn") {
                if (hasLocal) {
                    deleteCachedBookFiles(context, bookId)
                    bookState.put("files", JSONObject())
                    val noticeObj = JSONObject().apply {
                        put("kind", "withdrawn")
                        put("title", book.optString("title", bookId))
                        put("message", "배포가 중단된 자료입니다.")
                        put("dismissed", false)
                    }
                    notices.put(bookId, noticeObj)
                }
                continue
            }
            if (!downloadAllowed) {
                if (hasLocal) {
                    deleteCachedBookFiles(context, bookId)
                    bookState.put("files", JSONObject())
                    val noticeObj = JSONObject().apply {
                        put("kind", "download_restricted")
                        put("title", book.optString("title", bookId))
                        put("page_url", book.optString("page_url", ""))
                        put("message", "권리 확인 중이라 앱에서 내려받을 수 없습니다. 사이트에서 확인해 주세요.")
                        put("dismissed", false)
                    }
                    notices.put(bookId, noticeObj)
                }
                continue
            }

            // app.download=true 경로 — 알림 삭제 후 기록된 파일의 무결성 메타 비교
            if (notices.has(bookId)) notices.remove(bookId)
            bookState.put("license_version", book.optString("license_version", ""))
            bookState.put("book_version", book.optString("version", ""))
            val recordedFilesObj = bookState.optJSONObject("files") ?: JSONObject().also { bookState.put("files", it) }
            val remoteFiles = book.optJSONArray("files") ?: JSONArray()
            for (j in 0 until remoteFiles.length()) {
                val rf = remoteFiles.optJSONObject(j) ?: continue
                val fId = rf.optString("file_id")
                // Remote files with no local record are skipped, and recorded files missing from
                // the remote list are left untouched.
                val recordedFile = recordedFilesObj.optJSONObject(fId) ?: continue
                if (!isSameFileIntegrity(recordedFile, rf)) {
                    // The file stays on disk; enqueueMissingAutoDownloads and enqueueDownloadTask
                    // treat a stale record as needing a new download.
                    recordedFile.put("stale", true) // 삭제하지 않고 stale 표시만
                } else {
                    // A matching file only has its recorded URL refreshed to the catalog's current
                    // one.
                    recordedFile.put("url", rf.optString("url", ""))
                }
            }
        }

        // 카탈로그에서 빠진 자료의 로컬 파일 → 삭제 + 배포 중단 알림
        val idsToClean = ArrayList<String>()
        // Ids are collected first and cleaned after the key iteration ends; the state entry stays
        // and only its files record is emptied.
        val bookStateKeys = booksState.keys()
        while (bookStateKeys.hasNext()) {
            val id = bookStateKeys.next()
            if (!catalogIds.contains(id) && hasAnyCachedFiles(context, id)) idsToClean.add(id)
        }
        for (id in idsToClean) {
            deleteCachedBookFiles(context, id)
            booksState.optJSONObject(id)?.put("files", JSONObject())
            val noticeObj = JSONObject().apply {
                put("kind", "withdrawn")
                // The id serves as title because the catalog no longer has an entry for this book.
                put("title", id)
                put("message", "배포가 중단된 자료입니다.")
                put("dismissed", false)
            }
            notices.put(id, noticeObj)
        }
    }

    // 무결성 판정 — sha256 → etag(cleanEtag) → size 순으로 비교
    private fun isSameFileIntegrity(recordedFile: JSONObject, remoteFile: JSONObject): Boolean {
        // Each check applies only if at least one side has a value, and a value on one side only
        // is a mismatch: recorded sha "ab" against remote "" returns false, both empty moves on to
        // the ETag.
        val recSha = recordedFile.optString("sha256", "")
        val remSha = remoteFile.optString("sha256", "")
        if ((recSha.isNotEmpty() || remSha.isNotEmpty()) && recSha != remSha) return false

        val recEtag = cleanEtag(recordedFile.optString("etag", ""))
        val remEtag = cleanEtag(remoteFile.optString("etag", ""))
        // Compared case-sensitively here, while the post-download ETag check ignores case.
        if ((recEtag.isNotEmpty() || remEtag.isNotEmpty()) && recEtag != remEtag) return false

        val recSize = recordedFile.optLong("size", -1L)
        // Sizes that are missing, JSON null or not positive count as unknown and pass; recorded
        // 100 against remote 120 fails.
        val remSize = if (remoteFile.isNull("size")) -1L else remoteFile.optLong("size", -1L)
        return recSize <= 0L || remSize <= 0L || recSize == remSize
    }

    // 자료 폴더에 항목이 하나라도 있으면 true
    private fun hasAnyCachedFiles(context: Context, bookId: String): Boolean {
        val bookDir = File(booksDir(context), safeId(bookId))
        if (!bookDir.isDirectory) return false
        val files = bookDir.listFiles()
        return files != null && files.isNotEmpty()
    }

    private fun deleteCachedBookFiles(context: Context, bookId: String) {
        val bookDir = File(booksDir(context), safeId(bookId))
        // Removes the whole book folder: text.json, files/, parallel, audiobook manifest and audio
        // chapters.
        if (bookDir.exists()) bookDir.deleteRecursively()
    }

    // 자료 파일의 로컬 저장 경로 — 필수 본문(text) / 선택 파일
    private fun targetFileForBookFile(context: Context, bookId: String, fileId: String, format: String): File {
        // The "text" file id always maps to text.json whatever its format; other ids go under
        // files/ with .pdf, .epub or no extension, e.g. id "main pdf" with format "PDF" gives
        // files/main_pdf.pdf.
        val bookDir = File(booksDir(context), safeId(bookId))
        if (fileId == "text") {
            return File(bookDir, "text.json") // 필수 본문은 표준 이름
        }
        val ext = when {
            format.equals("pdf", ignoreCase = true) -> ".pdf"
            format.equals("epub", ignoreCase = true) -> ".epub"
            format.equals("", ignoreCase = true) -> ""
            format.equals("", ignoreCase = true) -> ""
            else -> ""
        }
        return File(bookDir, "files/" + safeId(fileId) + ext)
    }

    // ── 자동 받기(app.download + app.offline_storage + app.auto_download) 누락분 보완.
    // 동기화 완료 시와 동기화 보류 시, 전체 받기 요청 시 호출.
    private fun enqueueMissingAutoDownloads(context: Context, onUpdated: () -> Unit) {
        // Runs on the caller's thread and only queues work. A book qualifies only if active with
        // download, offline_storage and auto_download all true; with no required file, only its
        // cover is fetched, otherwise the required file is queued with forceCoverAndAssets so its
        // cover, assets and audiobook manifest follow.
        val catalog = loadCatalog(context) ?: return
        val state = loadState(context)
        val booksState = state.optJSONObject("books") ?: JSONObject()
        val catalogBooks = catalog.optJSONArray("books") ?: return
        for (i in 0 until catalogBooks.length()) {
            val book = catalogBooks.optJSONObject(i) ?: continue
            if (book.optString("status") != "active") continue
            val appPerm = book.optJSONObject("app") ?: continue
            if (!appPerm.optBoolean("download", false)) continue
            if (!appPerm.optBoolean("offline_storage", false)) continue
            if (!appPerm.optBoolean("auto_download", false)) continue
            val bookId = book.optString("id")
            // 필수 본문(required) 누락분 자동 큐잉
            val required = findRequiredFile(book)
            if (required == null) {
                // 필수 본문이 없는 자료 — 커버 이미지만 캐시
                val coverUrl = normalizeUrl(book.optString("cover", ""))
                if (coverUrl.isNotBlank()) {
                    val coverTarget = File(assetsDir(context), assetCacheFileName(coverUrl))
                    if (!coverTarget.isFile) {
                        val coverKey = "$bookId::cover"
                        // putIfAbsent both claims the key and tells whether another task already
                        // holds it.
                        if (activeDownloads.putIfAbsent(coverKey, "downloading") == null) {
                            downloadExecutor.execute {
                                try {
                                    // Locks on the interned path string; enqueueDownloadTask locks
                                    // the same string for the same cover, so two tasks never write
                                    // one .part at once.
                                    synchronized(coverTarget.path.intern()) {
                                        // No expected size, sha256 or ETag, so the cover is
                                        // neither verified nor resumed.
                                        downloadFileResumableAtomic(context.applicationContext, coverUrl, coverTarget, null, null, null)
                                    }
                                } finally {
                                    activeDownloads.remove(coverKey)
                                    onUpdated()
                                }
                            }
                        }
                    }
                }
                continue
            }
            val fileId = required.optString("file_id")
            val format = required.optString("format")
            val target = targetFileForBookFile(context, bookId, fileId, format)

            // 파일·기록이 온전하고 누락 assets·오디오북 매니페스트가 없으면 건너뜀
            val recordedFilesObj = booksState.optJSONObject(bookId)?.optJSONObject("files")
            val recordedFile = recordedFilesObj?.optJSONObject(fileId)
            // Short-circuits in order; the asset and manifest checks touch the filesystem only
            // after the file and its record look intact.
            val needsDownload = !target.isFile ||
                                recordedFile == null ||
                                recordedFile.optBoolean("stale", false) ||
                                !isSameFileIntegrity(recordedFile, required) ||
                                collectMissingAssets(context, required, book.optString("cover", "")).isNotEmpty() ||
                                (book.optJSONObject("audiobook") != null && !audiobookManifestFile(context, bookId).isFile)

            if (needsDownload) {
                enqueueDownloadTask(context, book, required, true, onUpdated)
            }
        }
    }

    // 전체 받기 요청 — 카탈로그가 있으면 누락분 보완 후 주기 동기화 확인, 없으면 강제 동기화.
    fun requestDownloadAllBooks(context: Context, onUpdated: () -> Unit): Boolean {
        // With a catalog this always returns true; without one, it returns whether a forced sync
        // was queued, and downloads are queued by performSync after success.
        val appCtx = context.applicationContext
        return if (catalogFile(appCtx).isFile) {
            enqueueMissingAutoDownloads(appCtx, onUpdated)
            // syncIfDue may queue missing downloads again; activeDownloads keys drop the repeats.
            syncIfDue(appCtx, false, onUpdated)
            true
        } else {
            syncIfDue(appCtx, true, onUpdated)
        }
    }

    // ── 오디오북 — 매니페스트와 챕터 파일 경로
    private fun audiobookManifestFile(context: Context, bookId: String): File =
        File(booksDir(context), safeId(bookId) + "/audiobook.json")

    /**
     * Chapter files are named by number, which getStateJson parses back out of the file names.
     */
    private fun audiobookChapterFile(context: Context, bookId: String, chapterNum: Int): File =
        File(booksDir(context), safeId(bookId) + "/audio/" + chapterNum + ".mp3")

    private fun findCatalogBook(context: Context, bookId: String): JSONObject? {
        // Reads and parses catalog.json from disk on every call, then scans linearly for the first
        // matching id.
        val catalog = loadCatalog(context) ?: return null
        val books = catalog.optJSONArray("books") ?: return null
        for (i in 0 until books.length()) {
            val book = books.optJSONObject(i) ?: continue
            if (book.optString("id") == bookId) return book
        }
        return null
    }

    fun loadOrFetchAudiobookManifest(context: Context, bookId: String): String {
        // A cached manifest is returned without revalidation. The request runs on the caller's
        // thread, and every failure — no book, no audiobook, blank URL, non-200 or exception —
        // yields "".
        val manifestFile = audiobookManifestFile(context, bookId)
        if (manifestFile.isFile) {
            try {
                return manifestFile.readText(Charsets.UTF_8)
            } catch (e: Exception) {
                // fall through — re-fetch
            }
        }
        val book = findCatalogBook(context, bookId) ?: return ""
        val audiobookObj = book.optJSONObject("audiobook") ?: return ""
        val manifestUrl = normalizeUrl(audiobookObj.optString("url", ""))
        if (manifestUrl.isBlank()) return ""
        return try {
            val res = httpGetConditional(context, manifestUrl, null)
            if (res.code == 200 && !res.body.isNullOrBlank()) {
                writeBytesAtomic(manifestFile, res.body.toByteArray(Charsets.UTF_8))
                res.body
            } else ""
        } catch (e: Exception) {
            ""
        }
    }

    // 오디오북 챕터 받기 — chapterNum <= 0 이면 전체 챕터
    fun requestAudiobookDownload(context: Context, bookId: String, chapterNum: Int, onUpdated: () -> Unit): Boolean {
        // The checks run synchronously and true means the work was submitted; manifest or chapter
        // failures are not reported. Unlike auto-download, offline_storage is not required.
        val book = findCatalogBook(context, bookId) ?: return false
        if (book.optString("status") != "active") return false
        val appPerm = book.optJSONObject("app") ?: return false
        if (!appPerm.optBoolean("download", false)) return false
        if (book.optJSONObject("audiobook") == null) return false

        // The outer task holds one of the two pool threads while it submits one task per chapter
        // to the same pool.
        downloadExecutor.execute {
            try {
                val manifestText = loadOrFetchAudiobookManifest(context.applicationContext, bookId)
                if (manifestText.isBlank()) return@execute
                val manifest = JSONObject(manifestText)
                val chapters = manifest.optJSONArray("chapters") ?: return@execute

                val targetChapters = ArrayList<JSONObject>()
                for (i in 0 until chapters.length()) {
                    val ch = chapters.optJSONObject(i) ?: continue
                    // Filtering falls back to the array position: chapters without a "chapter"
                    // field still match request 1, 2, 3, but the loop below reads them as 0 and
                    // skips them.
                    val num = ch.optInt("chapter", i + 1)
                    if (chapterNum > 0 && chapterNum != num) continue
                    targetChapters.add(ch)
                }
                for (ch in targetChapters) {
                    val num = ch.optInt("chapter", 0)
                    if (num <= 0) continue
                    val taskKey = "$bookId::audio:$num"
                    if (activeDownloads.putIfAbsent(taskKey, "downloading") == null) {
                        downloadExecutor.execute {
                            try {
                                val target = audiobookChapterFile(context.applicationContext, bookId, num)
                                // Only a positive size is used, both to skip an intact file and to
                                // verify a new download.
                                val expectedSize = if (ch.isNull("size")) null else ch.optLong("size", -1L).takeIf { it > 0L }
                                // An existing file is kept when its length matches or no size is
                                // known.
                                if (!target.isFile || (expectedSize != null && target.length() != expectedSize)) {
                                    val chUrl = normalizeUrl(ch.optString("url", ""))
                                    if (chUrl.isNotBlank()) {
                                        // With no expected ETag, any leftover .part for this
                                        // chapter is overwritten from the start.
                                        downloadFileResumableAtomic(context.applicationContext, chUrl, target, expectedSize, null, null)
                                    }
                                }
                            } finally {
                                activeDownloads.remove(taskKey)
                                onUpdated()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // 매니페스트 fetch/파싱 실패는 조용히 무시
            } finally {
                // finally also runs after the early return@execute exits, so callers hear back
                // even when no chapter was queued.
                onUpdated()
            }
        }
        return true
    }

    private fun findRequiredFile(book: JSONObject): JSONObject? {
        // The first file flagged required wins; a book without one gets null.
        val files = book.optJSONArray("files") ?: return null
        for (i in 0 until files.length()) {
            val f = files.optJSONObject(i) ?: continue
            if (f.optBoolean("required", false)) return f
        }
        return null
    }

    // 아직 캐시되지 않은 cover + assets URL 목록
    private fun collectMissingAssets(context: Context, requiredFile: JSONObject, coverUrl: String): List<String> {
        // Returns normalized URLs; the literal text "null" for the cover counts as absent.
        val urls = ArrayList<String>()
        if (coverUrl.isNotBlank() && coverUrl != "null") {
            urls.add(normalizeUrl(coverUrl))
        }
        val assetsArr = requiredFile.optJSONArray("assets")
        if (assetsArr != null) {
            for (i in 0 until assetsArr.length()) {
                val asset = assetsArr.optString(i, "")
                val normalized = normalizeUrl(asset)
                if (normalized.isNotBlank()) urls.add(normalized)
            }
        }
        // distinct after normalization collapses "/a.png" and SITE_BASE + "/a.png" into one entry
        // before the cache-file check.
        return urls.distinct().filter { assetUrl ->
            !File(assetsDir(context), assetCacheFileName(assetUrl)).isFile
        }
    }

    // 단일 자료 파일 받기 요청 — active + app.download 자료만, external 파일은 제외.
    fun requestFileDownload(context: Context, bookId: String, fileId: String, onUpdated: () -> Unit): Boolean {
        // Returns false for a missing catalog, unknown book, inactive or non-downloadable book, no
        // matching file, or an external file. True means queued, or already queued under the same
        // key.
        val catalog = loadCatalog(context) ?: return false
        val books = catalog.optJSONArray("books") ?: return false
        var bookObj: JSONObject? = null
        for (i in 0 until books.length()) {
            val b = books.optJSONObject(i) ?: continue
            if (b.optString("id") == bookId) {
                bookObj = b
                break
            }
        }
        val book = bookObj ?: return false
        if (book.optString("status") != "active") return false
        val appPerm = book.optJSONObject("app") ?: return false
        if (!appPerm.optBoolean("download", false)) return false

        // 대역본(parallel)은 파일 항목 형태의 JSONObject 를 만들어 같은 받기 경로로 보낸다.
        if (fileId.startsWith("parallel:")) {
            // For example "parallel:en" selects the first parallel entry whose lang is "en".
            val lang = fileId.removePrefix("parallel:")
            val parallelArr = book.optJSONArray("parallel") ?: return false
            for (i in 0 until parallelArr.length()) {
                val pl = parallelArr.optJSONObject(i) ?: continue
                if (pl.optString("lang") != lang) continue
                val pseudoFile = JSONObject().apply {
                    put("file_id", fileId)
                    // The format only fills the field; enqueueDownloadTask picks the target path
                    // from the "parallel:" prefix.
                    put("format", pl.optString("format", "dhammadana-parallel"))
                    put("url", pl.optString("url"))
                    put("size", pl.opt("size"))
                    put("sha256", pl.opt("sha256"))
                    // With no ETag the download never resumes and skips the ETag check, relying on
                    // size and sha256 when the entry supplies them.
                    put("etag", JSONObject.NULL)
                    put("external", false)
                }
                enqueueDownloadTask(context, book, pseudoFile, false, onUpdated)
                return true
            }
            return false
        }

        val files = book.optJSONArray("files") ?: return false
        var fileObj: JSONObject? = null
        for (i in 0 until files.length()) {
            val f = files.optJSONObject(i) ?: continue
            if (f.optString("file_id") == fileId) {
                fileObj = f
                break
            }
        }
        val file = fileObj ?: return false
        if (file.optBoolean("external", false)) return false // external 파일은 앱에서 받지 않음

        // Cover, assets and manifest follow only for a required file.
        enqueueDownloadTask(context, book, file, file.optBoolean("required", false), onUpdated)
        return true
    }

    private fun enqueueDownloadTask(
        context: Context,
        book: JSONObject,
        fileObj: JSONObject,
        forceCoverAndAssets: Boolean,
        onUpdated: () -> Unit
    ) {
        // The entry says "queued" until a pool thread picks the task up.
        val bookId = book.optString("id")
        val fileId = fileObj.optString("file_id")
        val taskKey = "$bookId::$fileId"
        if (activeDownloads.putIfAbsent(taskKey, "queued") != null) return // 중복 작업 방지
        downloadExecutor.execute {
            try {
                activeDownloads[taskKey] = "downloading"
                val format = fileObj.optString("format")
                val isParallel = fileId.startsWith("parallel:")
                // Parallel texts go beside text.json rather than under files/, the path
                // loadParallelJson and getStateJson read.
                val target = if (isParallel) {
                    val lang = safeId(fileId.removePrefix("parallel:"))
                    File(booksDir(context), safeId(bookId) + "/parallel_$lang.json")
                } else {
                    targetFileForBookFile(context, bookId, fileId, format)
                }

                // 파일이 있고 기록된 무결성 정보가 카탈로그와 같으면 건너뛴다.
                val booksState = loadState(context).optJSONObject("books")
                val recordedFilesObj = booksState?.optJSONObject(bookId)?.optJSONObject("files")
                val recordedFile = recordedFilesObj?.optJSONObject(fileId)
                val alreadyIntact = target.isFile && recordedFile != null &&
                        !recordedFile.optBoolean("stale", false) && isSameFileIntegrity(recordedFile, fileObj)

                if (!alreadyIntact) {
                    val url = normalizeUrl(fileObj.optString("url", ""))
                    if (url.isNotBlank()) {
                        val expectedSize = if (fileObj.isNull("size")) null else fileObj.optLong("size", -1L).takeIf { it > 0L }
                        // The literal text "null", like a blank string, counts as no value.
                        val expectedSha = fileObj.optString("sha256", "").takeIf { it.isNotBlank() && it != "null" }
                        val expectedEtag = fileObj.optString("etag", "").takeIf { it.isNotBlank() && it != "null" }
                        // A failed download leaves the old record as is and saves no error.
                        val ok = downloadFileResumableAtomic(context, url, target, expectedSize, expectedSha, expectedEtag)
                        if (ok) {
                            // Records the on-disk length after the move, with sha256 and ETag only
                            // when they were expected.
                            recordDownloadedFile(context, bookId, fileId, url, target.length(), expectedSha, expectedEtag)
                        }
                    }
                }

                // Runs even if the main download failed or was skipped.
                if (forceCoverAndAssets) {
                    // 누락 assets + cover 보완, 오디오북 매니페스트 캐시
                    val coverUrl = book.optString("cover", "")
                    for (assetUrl in collectMissingAssets(context, fileObj, coverUrl)) {
                        val assetTarget = File(assetsDir(context), assetCacheFileName(assetUrl))
                        // 같은 cover·asset 을 함께 쓰는 자료끼리 한 .part 파일에 겹쳐 쓰지 않도록 파일마다 차례로 받는다.
                        synchronized(assetTarget.path.intern()) {
                            downloadFileResumableAtomic(context, assetUrl, assetTarget, null, null, null)
                        }
                    }
                    val audiobookObj = book.optJSONObject("audiobook")
                    val manifestUrl = audiobookObj?.let { normalizeUrl(it.optString("url", "")) } ?: ""
                    val manifestTarget = audiobookManifestFile(context, bookId)
                    // The manifest is fetched only when none is cached, and failures are left for
                    // a later audiobook request to retry.
                    if (manifestUrl.isNotBlank() && !manifestTarget.isFile) {
                        try {
                            val mRes = httpGetConditional(context, manifestUrl, null)
                            if (mRes.code == 200 && !mRes.body.isNullOrBlank()) {
                                writeBytesAtomic(manifestTarget, mRes.body.toByteArray(Charsets.UTF_8))
                            }
                        } catch (e: Exception) {
                            // 매니페스트 실패는 무시 — 오디오북 받기 요청 시 다시 시도
                        }
                    }
                }
            } finally {
                activeDownloads.remove(taskKey)
                onUpdated()
            }
        }
    }

    private fun recordDownloadedFile(context: Context, bookId: String, fileId: String, url: String, size: Long, sha256: String?, etag: String?) {
        // Load, modify and save under one lock, so two pool threads recording at once don't lose
        // each other's entries. The whole entry for the file id is replaced, which clears stale.
        synchronized(stateLock) {
            val state = loadState(context)
            val booksState = state.optJSONObject("books") ?: JSONObject().also { state.put("books", it) }
            var entry = booksState.optJSONObject(bookId)
            if (entry == null) {
                entry = JSONObject()
                booksState.put(bookId, entry)
            }
            val filesObj = entry.optJSONObject("files") ?: JSONObject().also { entry.put("files", it) }
            val fileEntry = JSONObject().apply {
                put("url", url)
                put("size", size)
                if (!sha256.isNullOrBlank()) put("sha256", sha256)
                if (!etag.isNullOrBlank()) put("etag", etag)
                put("stale", false)
                put("downloaded_at_ms", System.currentTimeMillis())
            }
            filesObj.put(fileId, fileEntry)
            saveState(context, state)
        }
    }

    // ── 이어받기(.part) + 원자적 교체 ──
    // ETag 가 있을 때만 Range/If-Range 로 이어받는다. 서버가 200으로 응답하면 .part 를 새로 쓴다.
    // 실패 시 이어받기 대상이었던 .part 는 보존하고, 아니면 삭제한다.
    private fun downloadFileResumableAtomic(
        context: Context,
        urlStr: String,
        dest: File,
        expectedSize: Long?,
        expectedSha256: String?,
        expectedEtag: String?
    ): Boolean {
        // Resume happens only with a non-empty .part and an expected ETag; If-Range lets the
        // server send 200 with the full body when the file changed. Example: a 40,000-byte .part
        // sends Range bytes=40000-; a 206 appends, a 200 rewrites .part from zero.
        dest.parentFile?.mkdirs()
        val part = File(dest.parentFile, dest.name + ".part")
        var resumeOffset = if (part.isFile && part.length() > 0L && !expectedEtag.isNullOrBlank()) part.length() else 0L

        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", userAgent(context))
        if (resumeOffset > 0L && !expectedEtag.isNullOrBlank()) {
            conn.setRequestProperty("Range", "bytes=$resumeOffset-")
            conn.setRequestProperty("If-Range", expectedEtag)
        }
        try {
            val code = conn.responseCode
            // A 206 is only accepted when a range was requested.
            val partialResponse = (code == 206 && resumeOffset > 0L)
            // Other statuses return false before any write, leaving an existing .part on disk.
            if (code != 200 && !partialResponse) return false

            // Appends only for a partial response; a 200 truncates the .part.
            FileOutputStream(part, partialResponse).use { out ->
                conn.inputStream.use { inp ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                    }
                }
            }

            // 무결성 검증 — 크기, sha256(있으면), 없으면 ETag
            if (expectedSize != null && part.length() != expectedSize) {
                part.delete()
                return false
            }
            if (!expectedSha256.isNullOrBlank()) {
                val actual = sha256File(part)
                if (!actual.equals(expectedSha256, ignoreCase = true)) {
                    part.delete()
                    return false
                }
            } else if (!expectedEtag.isNullOrBlank()) {
                // sha256 이 없는 자료는 응답 ETag 를 정규화해 기대 ETag 와 비교한다.
                val actualEtag = cleanEtag(conn.getHeaderField("ETag"))
                // A response without an ETag passes this check; the comparison ignores case.
                if (actualEtag.isNotEmpty() && !actualEtag.equals(cleanEtag(expectedEtag), ignoreCase = true)) {
                    part.delete()
                    return false
                }
            }

            // The destination is replaced only after every check passed.
            replaceAtomically(part, dest)
            return true
        } catch (e: Exception) {
            // 실패 — 이어받기 대상이 아니었으면 .part 삭제
            if (resumeOffset == 0L && part.exists()) part.delete()
            return false
        } finally {
            conn.disconnect()
        }
    }

    // ── 로컬 자료 본문 JSON 읽기 — 파일이 없거나 읽기 실패 시 빈 문자열 ──
    fun loadBookTextJson(context: Context, bookId: String): String {
        // Same path targetFileForBookFile uses for the "text" file id.
        val f = File(booksDir(context), safeId(bookId) + "/text.json")
        if (!f.isFile) return ""
        return try {
            f.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    // 대역본(parallel) 본문 JSON 읽기 — 캐시 전용(원격 폴백 없음, 없으면 빈 문자열).
    fun loadParallelJson(context: Context, bookId: String, lang: String): String {
        // Same path enqueueDownloadTask uses for "parallel:" file ids.
        val f = File(booksDir(context), safeId(bookId) + "/parallel_" + safeId(lang) + ".json")
        if (!f.isFile) return ""
        return try {
            f.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    // ── 알림 닫기 ──
    fun dismissNotice(context: Context, bookId: String): Boolean {
        // Returns false when there are no notices or none for this book. Dismissed notices stay in
        // state and getStateJson leaves them out; reconcile removes them when the book becomes
        // downloadable again.
        synchronized(stateLock) {
            val state = loadState(context)
            val notices = state.optJSONObject("notices") ?: return false
            val notice = notices.optJSONObject(bookId) ?: return false
            notice.put("dismissed", true)
            saveState(context, state)
            return true
        }
    }

    // ── 외부 링크 열기 (http/https만) ──
    fun openExternalUrl(context: Context, rawUrl: String): Boolean {
        val url = rawUrl.trim()
        if (!(url.startsWith("https://") || url.startsWith("http://"))) return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK lets a non-Activity context start the viewer; a failure such as no app
                // to handle the URL returns false.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── 받은 선택 파일을 FileProvider URI 로 외부 앱에서 열기
    fun openDownloadedOptionalFile(context: Context, bookId: String, fileId: String): Boolean {
        // Only the first catalog entry with this id is searched; the outer break stops after it
        // whether or not the file was found.
        val catalog = loadCatalog(context) ?: return false
        val books = catalog.optJSONArray("books") ?: return false
        var fileObj: JSONObject? = null
        for (i in 0 until books.length()) {
            val book = books.optJSONObject(i) ?: continue
            if (book.optString("id") != bookId) continue
            val files = book.optJSONArray("files") ?: break
            for (j in 0 until files.length()) {
                val f = files.optJSONObject(j) ?: continue
                if (f.optString("file_id") == fileId) {
                    fileObj = f
                    break
                }
            }
            break
        }
        val file = fileObj ?: return false
        val format = file.optString("format", "")
        val target = targetFileForBookFile(context, bookId, fileId, format)
        if (!target.isFile) return false
        val mime = file.optString("mime", "").takeIf { it.isNotBlank() && it != "null" }
        return try {
            // The authority must match a FileProvider declared by the app; getUriForFile throws
            // for paths its configuration doesn't cover, which ends in false.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime ?: "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ── 상태 JSON 반환 (카탈로그 + 로컬 캐시·다운로드 상태 + 알림) ──
    fun getStateJson(context: Context): String {
        // Reads catalog and state from disk and takes a snapshot of activeDownloads. Each book is
        // copied and given underscore-prefixed local facts, and the notices list leaves out
        // dismissed entries.
        val catalog = loadCatalog(context)
        val state = loadState(context)
        val booksState = state.optJSONObject("books") ?: JSONObject()
        val noticesObj = state.optJSONObject("notices") ?: JSONObject()

        val result = JSONObject().apply {
            put("has_catalog", catalog != null)
            put("sync_in_flight", syncInFlight.get())
            put("last_sync_at_ms", state.optLong("last_sync_at_ms", 0L))
            put("next_retry_at_ms", state.optLong("next_retry_at_ms", 0L))
            put("last_error", state.opt("last_error") ?: JSONObject.NULL)
            put("schema_unsupported", state.optBoolean("schema_unsupported", false))
            put("deprecated", state.optBoolean("deprecated", false))
            put("successor_url", state.optString("successor_url", ""))
            put("active_downloads", JSONArray(activeDownloads.keys.toList()))
        }

        if (catalog != null) {
            result.put("catalog_version", catalog.optString("catalog_version", ""))
            result.put("generated", catalog.optString("generated", ""))
            result.put("library", catalog.optJSONObject("library") ?: JSONObject())
            result.put("licenses", catalog.optJSONObject("licenses") ?: JSONObject())

            val catalogBooks = catalog.optJSONArray("books") ?: JSONArray()
            val enrichedBooks = JSONArray()
            for (i in 0 until catalogBooks.length()) {
                // Copied so the added fields stay off the parsed catalog entry.
                val book = JSONObject(catalogBooks.getJSONObject(i).toString())
                val bookId = book.optString("id")
                val required = findRequiredFile(book)

                // With no required file the defaults point at text.json, so _cached reports
                // whether that file exists.
                val reqFileId = required?.optString("file_id") ?: "text"
                val reqFormat = required?.optString("format") ?: "dhammadana-text"
                val target = targetFileForBookFile(context, bookId, reqFileId, reqFormat)
                val isCached = target.isFile
                val bookLocalState = booksState.optJSONObject(bookId)
                val recordedFilesObj = bookLocalState?.optJSONObject("files") ?: JSONObject()

                // 커버 이미지 로컬 캐시 URL
                val coverUrlRaw = book.optString("cover", "")
                var cachedCoverUrl = ""
                if (coverUrlRaw.isNotBlank() && coverUrlRaw != "null") {
                    val coverTarget = File(assetsDir(context), assetCacheFileName(coverUrlRaw))
                    if (coverTarget.isFile) {
                        cachedCoverUrl = assetCacheUrl(coverUrlRaw)
                    }
                }

                // 필수 본문 assets 매핑 (원본값 / 정규화값 양쪽 키로 등록)
                val assetUrlMap = JSONObject()
                val assetsArrLocal = required?.optJSONArray("assets")
                if (assetsArrLocal != null) {
                    for (j in 0 until assetsArrLocal.length()) {
                        val aUrl = assetsArrLocal.optString(j, "")
                        if (aUrl.isNotBlank()) {
                            val assetTarget = File(assetsDir(context), assetCacheFileName(aUrl))
                            if (assetTarget.isFile) {
                                assetUrlMap.put(aUrl, assetCacheUrl(aUrl))
                                assetUrlMap.put(normalizeUrl(aUrl), assetCacheUrl(aUrl))
                            }
                        }
                    }
                }

                // 받은 선택 파일 목록
                val optionalDownloaded = JSONArray()
                val filesArr = book.optJSONArray("files")
                if (filesArr != null) {
                    for (j in 0 until filesArr.length()) {
                        val f = filesArr.optJSONObject(j) ?: continue
                        val fId = f.optString("file_id")
                        // Required files are left out; their state is reported by _cached.
                        if (f.optBoolean("required", false)) continue

                        val fFormat = f.optString("format")
                        val fTarget = targetFileForBookFile(context, bookId, fId, fFormat)
                        if (fTarget.isFile) {
                            optionalDownloaded.put(fId)
                        }
                    }
                }

                // 받은 대역본(parallel) 언어 목록
                val parallelDownloaded = JSONArray()
                val parallelArr = book.optJSONArray("parallel")
                if (parallelArr != null) {
                    for (j in 0 until parallelArr.length()) {
                        val pl = parallelArr.optJSONObject(j) ?: continue
                        val lang = pl.optString("lang")
                        val plTarget = File(booksDir(context), safeId(bookId) + "/parallel_" + safeId(lang) + ".json")
                        if (plTarget.isFile) {
                            parallelDownloaded.put(lang)
                        }
                    }
                }

                // 오디오북 상태 — 캐시된 챕터는 가상 호스트 URL 로만 노출
                val audioDir = File(booksDir(context), safeId(bookId) + "/audio")
                val cachedAudioChapters = JSONArray()
                val audioUrlMap = JSONObject()
                if (audioDir.isDirectory) {
                    audioDir.listFiles()?.forEach { f ->
                        val num = f.nameWithoutExtension.toIntOrNull()
                        if (f.isFile && num != null && f.extension.equals("mp3", ignoreCase = true)) {
                            cachedAudioChapters.put(num)
                            audioUrlMap.put(
                                num.toString(),
                                "https://appassets.androidplatform.net/dhammadana-cache/books/${safeId(bookId)}/audio/${f.name}"
                            )
                        }
                    }
                }
                book.apply {
                    put("_cached", isCached)
                    put("_has_required_file", required != null)
                    put("_cached_cover", cachedCoverUrl)
                    put("_asset_url_map", assetUrlMap)
                    put("_optional_downloaded", optionalDownloaded)
                    put("_parallel_downloaded", parallelDownloaded)
                    put("_audiobook_manifest_cached", audiobookManifestFile(context, bookId).isFile)
                    put("_audiobook_cached_chapters", cachedAudioChapters)
                    put("_audiobook_url_map", audioUrlMap)
                    // The "::" in the prefix keeps book "a" from matching keys of book "ab".
                    put("_downloading", activeDownloads.keys.any { it.startsWith("$bookId::") })
                    // 기록된 파일별 무결성 정보 (fileId → url/size/sha256/etag/stale)
                    put("_recorded_files", recordedFilesObj)
                }
                enrichedBooks.put(book)
            }
            result.put("books", enrichedBooks)

            // 자동 받기 진행 요약
            var totalAuto = 0
            // Counts active books that have a required file and auto_download set; unlike
            // enqueueMissingAutoDownloads it does not check download or offline_storage.
            var cachedAuto = 0
            for (i in 0 until enrichedBooks.length()) {
                val b = enrichedBooks.optJSONObject(i) ?: continue
                if (b.optString("status") != "active") continue
                if (!b.optBoolean("_has_required_file", false)) continue
                val appPerm = b.optJSONObject("app") ?: continue
                if (appPerm.optBoolean("auto_download", false)) {
                    totalAuto++
                    if (b.optBoolean("_cached", false)) cachedAuto++
                }
            }
            result.put("total_auto_count", totalAuto)
            result.put("cached_auto_count", cachedAuto)
        } else {
            result.put("books", JSONArray())
            result.put("total_auto_count", 0)
            result.put("cached_auto_count", 0)
        }

        val noticesArr = JSONArray()
        val nKeys = noticesObj.keys()
        while (nKeys.hasNext()) {
            val k = nKeys.next()
            val n = noticesObj.optJSONObject(k) ?: continue
            if (n.optBoolean("dismissed", false)) continue // 닫지 않은 알림만
            val copy = JSONObject(n.toString())
            // The book id key becomes an id field so callers can pass it back to dismissNotice.
            copy.put("id", k)
            noticesArr.put(copy)
        }
        result.put("notices", noticesArr)
        return result.toString()
    }
}
