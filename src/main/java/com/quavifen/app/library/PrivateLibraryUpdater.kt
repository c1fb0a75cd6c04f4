/*
 * Checks two remote sources for a newer build of this app, then downloads the chosen APK and hands
 * it to the system installer. checkUpdate runs on a single background thread. It sends a HEAD
 * request to the library host and, unless that offers an update, reads the latest GitHub release.
 * It stores the chosen source's URL and signature in shared volatile fields and posts a JSON
 * status to the main thread. downloadAndInstall reads those fields, so it should follow a check.
 * The downloaded build's signature and save time go into preferences so that, once installed, the
 * same build is not offered again.
 */
package com.quavifen.app.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object PrivateLibraryUpdater {
    // Each host can be pointed elsewhere (such as a local stand-in server) by a system property.
    private fun baseSetting(key: String, default: String): String =
        System.getProperty(key)?.takeIf { it.isNotBlank() } ?: default
    /**
     * The getter re-reads the system property on every access, so downloadAndInstall compares its
     * target against a fresh value.
     */
    private val LIBRARY_APK_URL
        get() = baseSetting("quavifen.update.library.base", "https://library-host.example:8443") + "/apps/quavifen.apk"
    private val GITHUB_LATEST_RELEASE_API
        get() = baseSetting("quavifen.update.releases.base", "https://api.github.com") +
            "/repos/example-owner/quavifen-puja/releases/latest"
    
    private const val PREFS_NAME = "quavifen_ui_prefs"
    /**
     * Signature of the last downloaded build, in the form "lib|lastModified|size",
     * "gh|tag|updatedAt|size" or "dl|lastModified|size".
     */
    private const val KEY_INSTALLED_SIG = "private_updater_installed_sig"
    /**
     * Wall-clock milliseconds when that signature was saved, compared with the package's
     * lastUpdateTime during a check.
     */
    private const val KEY_INSTALLED_SIG_AT = "private_updater_installed_sig_at"

    /**
     * Check timeouts are short so an unreachable source costs only a few seconds; downloads use
     * the longer pair below.
     */
    private const val CHECK_CONNECT_TIMEOUT_MS = 2500
    private const val CHECK_READ_TIMEOUT_MS = 3500
    private const val DL_CONNECT_TIMEOUT_MS = 10000
    private const val DL_READ_TIMEOUT_MS = 35000

    /**
     * One thread runs checks and downloads one at a time, in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set before a download is queued and cleared in its finally block, so only one download runs
     * or waits at a time.
     */
    private val downloading = AtomicBoolean(false)

    /**
     * Latest status posted by checkUpdate, readable from any thread; until a check finishes it
     * reports unreachable.
     */
    @Volatile
    var lastStatusJson: String = "{\"reachable\":false,\"hasUpdate\":false,\"source\":\"\"}"
        private set

    /**
     * Starts as the library URL read at object creation. Each check that finds a reachable source
     * overwrites it; it is left unchanged when neither source answers.
     */
    @Volatile
    private var activeDownloadUrl: String = LIBRARY_APK_URL
    
    /**
     * Stays empty until a check picks a source; a download with an empty value builds its own
     * "dl|" signature.
     */
    @Volatile
    private var activeSignature: String = ""

    /**
     * Drops a leading v and any suffix after '-', then splits on dots; non-numeric segments become
     * 0. For example, "v1.2.3-beta" gives [1,2,3] and "1.x" gives [1,0].
     */
    private fun parseSemverParts(raw: String): List<Int> {
        val clean = raw.trim().removePrefix("v").removePrefix("V")
        val coreVersion = clean.substringBefore('-')
        return coreVersion
            .split('.')
            .map { segment -> segment.toIntOrNull() ?: 0 }
    }

    /**
     * Segments are compared left to right and the shorter list is padded with zeros. So "1.2"
     * against "1.2.0" is false, and "1.10.0" against "1.9.5" is true because 10 > 9. Equal
     * versions return false.
     */
    private fun isRemoteVersionNewer(remoteTag: String, localVersion: String): Boolean {
        val remote = parseSemverParts(remoteTag)
        val local = parseSemverParts(localVersion)
        val maxLen = maxOf(remote.size, local.size)
        for (i in 0 until maxLen) {
            val r = remote.getOrElse(i) { 0 }
            val l = local.getOrElse(i) { 0 }
            if (r != l) return r > l
        }
        return false
    }

    fun checkUpdate(context: Context, onResult: (String) -> Unit) {
        val appContext = context.applicationContext
        executor.execute {
            val status = JSONObject()
            // lastUpdateTime changes each time this package is installed or updated, which is what
            // marks a downloaded build as installed.
            val pkgInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            val localInstallTime = pkgInfo.lastUpdateTime
            // A null versionName falls back to "1.0.0" for both the comparison and the User-Agent.
            val localVersionName = pkgInfo.versionName ?: "1.0.0"
            
            status.put("localVersion", "v$localVersionName")
            
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A downloaded build's signature counts as installed only once the app was updated after
            // the download; a cancelled or failed install leaves the update on offer.
            val installedSig = if (localInstallTime >= prefs.getLong(KEY_INSTALLED_SIG_AT, 0L)) {
                // With no saved time the stored value is 0, so any saved signature counts as
                // installed.
                prefs.getString(KEY_INSTALLED_SIG, "") ?: ""
            } else ""

            // 1. Try the private library link first
            var libReachable = false
            var libHasUpdate = false
            var libSize = 0L
            var libLastModified = ""
            var libSig = ""
            
            var conn: HttpURLConnection? = null
            try {
                conn = URL(LIBRARY_APK_URL).openConnection() as HttpURLConnection
                // HEAD returns only headers, so size and modification time are read without
                // transferring the APK.
                conn.requestMethod = "HEAD"
                conn.connectTimeout = CHECK_CONNECT_TIMEOUT_MS
                conn.readTimeout = CHECK_READ_TIMEOUT_MS
                conn.useCaches = false
                val code = conn.responseCode
                if (code in 200..299) {
                    libReachable = true
                    val lastMod = conn.lastModified
                    libLastModified = conn.getHeaderField("Last-Modified") ?: ""
                    // Reads -1 when the server sends no length, and that -1 then appears in the
                    // signature and sizeBytes.
                    libSize = conn.contentLengthLong
                    libSig = "lib|$lastMod|$libSize"
                    
                    // lastModified is 0 when the header is missing or unparsable, and a 0 time
                    // never counts as fresh.
                    val remoteTimeMs = if (lastMod > 0L) lastMod else 0L
                    // Requires a 15-second margin over the install time. With an install at
                    // 1,000,000 ms, a build modified at 1,010,000 is not fresh, while one at
                    // 1,020,000 is.
                    val freshBuild = remoteTimeMs > 0L && remoteTimeMs > (localInstallTime + 15000L)
                    // An update needs both a build newer than the install and a signature that
                    // differs from the build last downloaded and installed.
                    libHasUpdate = (installedSig.isEmpty() || installedSig != libSig) && freshBuild
                }
            } catch (ignored: Exception) {
                // Offline or unreachable
            } finally {
                conn?.disconnect()
            }

            // The library takes priority when it has an update. If it is reachable but has no
            // update, GitHub is still asked before falling back.
            if (libReachable && libHasUpdate) {
                activeDownloadUrl = LIBRARY_APK_URL
                activeSignature = libSig
                status.put("reachable", true)
                status.put("hasUpdate", true)
                status.put("source", "library")
                status.put("versionLabel", "서재 최신 빌드")
                status.put("sizeBytes", libSize)
                status.put("lastModified", libLastModified)
                status.put("signature", libSig)
                val result = status.toString()
                lastStatusJson = result
                // lastStatusJson is set before posting, so readers already see the new status when
                // the callback runs.
                mainHandler.post { onResult(result) }
                return@execute
            }

            // 2. Resolve GitHub alternative release
            var ghReachable = false
            var ghHasUpdate = false
            var ghTag = ""
            var ghDownloadUrl = ""
            var ghSize = 0L
            var ghSig = ""
            
            var ghConn: HttpURLConnection? = null
            try {
                ghConn = URL(GITHUB_LATEST_RELEASE_API).openConnection() as HttpURLConnection
                ghConn.requestMethod = "GET"
                ghConn.connectTimeout = CHECK_CONNECT_TIMEOUT_MS
                ghConn.readTimeout = CHECK_READ_TIMEOUT_MS
                ghConn.useCaches = false
                ghConn.setRequestProperty("Accept", "application/vnd.github+json")
                // GitHub's API rejects requests without a User-Agent header.
                ghConn.setRequestProperty("User-Agent", "Bodhimagga/$localVersionName (Android)")
                
                val ghCode = ghConn.responseCode
                if (ghCode in 200..299) {
                    val body = ghConn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val root = JSONObject(body)
                    ghTag = root.optString("tag_name", "").trim()
                    
                    val assets = root.optJSONArray("assets")
                    if (assets != null) {
                        for (i in 0 until assets.length()) {
                            val asset = assets.optJSONObject(i) ?: continue
                            val name = asset.optString("name", "")
                            // Only the first asset whose name ends in .apk is used; any later ones
                            // are ignored.
                            if (name.endsWith(".apk", ignoreCase = true)) {
                                ghDownloadUrl = asset.optString("browser_download_url", "")
                                ghSize = asset.optLong("size", 0L)
                                val updatedAt = asset.optString("updated_at", "")
                                ghSig = "gh|$ghTag|$updatedAt|$ghSize"
                                // A release with no APK asset, or an asset with an empty download
                                // URL, counts as unreachable.
                                ghReachable = ghDownloadUrl.isNotEmpty()
                                break
                            }
                        }
                    }
                    
                    if (ghReachable) {
                        val newer = isRemoteVersionNewer(ghTag, localVersionName)
                        // The tag decides newness; the signature check only stops offering a build
                        // already downloaded and installed.
                        ghHasUpdate = (installedSig.isEmpty() || installedSig != ghSig) && newer
                    }
                }
            } catch (ignored: Exception) {
            } finally {
                ghConn?.disconnect()
            }

            if (ghReachable && ghHasUpdate) {
                activeDownloadUrl = ghDownloadUrl
                activeSignature = ghSig
                status.put("reachable", true)
                status.put("hasUpdate", true)
                status.put("source", "github")
                status.put("versionLabel", "정식 릴리스 $ghTag")
                status.put("sizeBytes", ghSize)
                status.put("signature", ghSig)
                val result = status.toString()
                lastStatusJson = result
                mainHandler.post { onResult(result) }
                return@execute
            }

            // Neither source has an update. Both are still recorded as the active target, with the
            // library preferred, so a later download has a URL.
            if (libReachable) {
                activeDownloadUrl = LIBRARY_APK_URL
                activeSignature = libSig
                status.put("reachable", true)
                status.put("hasUpdate", false)
                status.put("source", "library")
                status.put("versionLabel", "서재 최신")
                status.put("sizeBytes", libSize)
                status.put("signature", libSig)
                val result = status.toString()
                lastStatusJson = result
                mainHandler.post { onResult(result) }
                return@execute
            }

            if (ghReachable) {
                activeDownloadUrl = ghDownloadUrl
                activeSignature = ghSig
                status.put("reachable", true)
                status.put("hasUpdate", false)
                status.put("source", "github")
                // A blank tag shows the local version instead.
                status.put("versionLabel", if (ghTag.isBlank()) "v$localVersionName" else ghTag)
                status.put("sizeBytes", ghSize)
                status.put("signature", ghSig)
                val result = status.toString()
                lastStatusJson = result
                mainHandler.post { onResult(result) }
                return@execute
            }

            // 3. Both sources unreachable
            status.put("reachable", false)
            status.put("hasUpdate", false)
            status.put("source", "")
            val result = status.toString()
            lastStatusJson = result
            mainHandler.post { onResult(result) }
        }
    }

    /**
     * Reports progress through onProgress(percent, message, stopped, failed) on the main thread.
     * Here stopped is true once the flow ends, and failed is true when it ends without opening the
     * installer.
     */
    fun downloadAndInstall(activity: Activity, onProgress: (Int, String, Boolean, Boolean) -> Unit) {
        val appContext = activity.applicationContext
        // Without permission to install packages, opens the per-app setting and stops; the user
        // must start the update again afterwards.
        if (!appContext.packageManager.canRequestPackageInstalls()) {
            mainHandler.post {
                Toast.makeText(activity, "'이 출처 허용'을 켠 뒤 다시 업데이트를 눌러 주세요.", Toast.LENGTH_LONG).show()
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${appContext.packageName}"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                } catch (ignored: Exception) {}
                onProgress(0, "설치 권한 허용 필요", true, true)
            }
            return
        }

        // The flag is claimed here, on the caller's thread, so a second call is turned away even
        // while the first is still queued.
        if (!downloading.compareAndSet(false, true)) {
            mainHandler.post { onProgress(0, "이미 다운로드 중입니다...", false, false) }
            return
        }

        // Read at call time, so a checkUpdate still queued ahead on the executor does not change
        // this download's target.
        val targetUrl = if (activeDownloadUrl.isBlank()) LIBRARY_APK_URL else activeDownloadUrl
        val targetSignature = activeSignature

        executor.execute {
            var dlConn: HttpURLConnection? = null
            try {
                // The label is decided by comparing against a fresh read of the library URL.
                val sourceLabel = if (targetUrl == LIBRARY_APK_URL) "서재" else "GitHub"
                mainHandler.post { onProgress(1, "${sourceLabel}에서 최신 APK 받는 중...", false, false) }

                dlConn = URL(targetUrl).openConnection() as HttpURLConnection
                dlConn.requestMethod = "GET"
                // HttpURLConnection follows only redirects that keep the same protocol.
                dlConn.instanceFollowRedirects = true
                dlConn.connectTimeout = DL_CONNECT_TIMEOUT_MS
                dlConn.readTimeout = DL_READ_TIMEOUT_MS
                dlConn.useCaches = false

                val code = dlConn.responseCode
                if (code !in 200..299) {
                    throw IllegalStateException("HTTP $code")
                }

                val totalBytes = dlConn.contentLengthLong
                // Without a signature from a check, one is built from this response's headers so
                // later checks still recognise the build.
                val finalSig = if (targetSignature.isBlank()) "dl|${dlConn.lastModified}|$totalBytes" else targetSignature
                
                val updateDir = File(appContext.cacheDir, "updates")
                updateDir.mkdirs()
                val finalFile = File(updateDir, "quavifen-update.apk")
                // Data is written to a .tmp file first and then renamed, so an interrupted
                // download never leaves a partial file under the final name.
                val tmpFile = File(updateDir, "quavifen-update.apk.tmp")

                dlConn.inputStream.use { input ->
                    FileOutputStream(tmpFile).use { output ->
                        val buffer = ByteArray(32 * 1024)
                        var copied = 0L
                        var lastPercent = -1
                        while (true) {
                            val read = input.read(buffer)
                            // read returns -1 at the end of the stream, which ends the loop.
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            copied += read
                            if (totalBytes > 0L) {
                                // Progress is clamped to 1..99 and posted only when it changes and
                                // is even or at least 98. For example, 5,000,000 of 20,000,000
                                // bytes gives 25, which is skipped, and 26 is posted. With an
                                // unknown length, no progress is posted.
                                val percent = ((copied * 100L) / totalBytes).toInt().coerceIn(1, 99)
                                if (percent != lastPercent && (percent % 2 == 0 || percent >= 98)) {
                                    lastPercent = percent
                                    mainHandler.post { onProgress(percent, "다운로드 중... $percent%", false, false) }
                                }
                            }
                        }
                    }
                }

                if (finalFile.exists()) {
                    // The old file is deleted first because renameTo can fail when the target
                    // already exists.
                    finalFile.delete()
                }
                if (!tmpFile.renameTo(finalFile)) {
                    throw IllegalStateException("APK 파일 저장 실패")
                }

                // Save the downloaded signature and when it was downloaded; it counts as installed
                // once the app's own update time is later.
                val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // Saved before the installer opens. The next check treats this build as installed
                // only if the app's update time has passed this moment.
                prefs.edit().putString(KEY_INSTALLED_SIG, finalSig)
                    .putLong(KEY_INSTALLED_SIG_AT, System.currentTimeMillis()).apply()

                // Trigger install Intent
                val fileUri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", finalFile)
                val installIntent = Intent(Intent.ACTION_VIEW)
                installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive")
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                mainHandler.post {
                    onProgress(100, "설치 화면을 여는 중...", true, false)
                    try {
                        // A failure to start the installer only shows a toast; the 100% completion
                        // has already been reported.
                        activity.startActivity(installIntent)
                    } catch (e: Exception) {
                        Toast.makeText(activity, "설치 실행 실패: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Any network, file or URI error ends here and is reported as 0% with both flags
                // set.
                mainHandler.post { onProgress(0, "업데이트 실패: ${e.message ?: "연결 오류"}", true, true) }
            } finally {
                dlConn?.disconnect()
                // Cleared in finally so a later call can download again after either success or
                // failure.
                downloading.set(false)
            }
        }
    }
}
