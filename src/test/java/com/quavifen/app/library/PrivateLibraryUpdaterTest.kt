/*
 * Checks the private update path through the bridge against a stub server. A new APK under apps/
 * is offered as a library update, a release JSON is the fallback, and with neither present the
 * check is reported unreachable. Results reach the page as scripts that call window callbacks, and
 * the tests read these back from the web view's recorded scripts. The update test runs twice,
 * without and then with install permission.
 */
package com.quavifen.app.library

import android.content.Intent
import android.provider.Settings
import com.quavifen.app.MainActivity
import com.quavifen.app.app
import com.quavifen.app.bridge
import com.quavifen.app.launchMain
import com.quavifen.app.mainWeb
import com.quavifen.app.pageLoaded
import com.quavifen.app.recorded
import com.quavifen.app.waitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrivateLibraryUpdaterTest {
    private val site = StubSite()
    private val apk = ByteArray(70_000) { (it * 7).toByte() }
    private lateinit var activity: MainActivity

    @Before
    fun pageReady() {
        activity = launchMain().get()
        activity.pageLoaded()
    }

    @After
    fun closeSite() = site.close()

    /** The last JSON that the page received through the named callback. */
    private fun pageReceived(callback: String): JSONObject {
        val script = activity.mainWeb.recorded().scripts.last { "window.$callback(" in it }
        // The callback's argument is a JSON string literal. Wrapping it in brackets and reading
        // element 0 unescapes it, and the result is parsed as an object, so
        // window.cb("{\"a\":1}"); } gives {"a":1}.
        return JSONObject(JSONArray("[" + script.substringAfter("window.$callback(").substringBeforeLast("); }") + "]").getString(0))
    }

    private fun checkedStatus(): JSONObject {
        // Clearing the recorded scripts first means the wait below matches only the status sent
        // for this check.
        activity.mainWeb.recorded().scripts.clear()
        activity.bridge().checkPrivateLibraryUpdate()
        waitUntil { activity.mainWeb.recorded().scripts.any { "onPrivateUpdateStatus" in it } }
        return pageReceived("onPrivateUpdateStatus")
    }

    @Test
    fun aNewLibraryBuildIsReportedAsAnUpdate() {
        val file = site.write("apps/quavifen.apk", apk)
        val status = checkedStatus()
        assertTrue(status.getBoolean("hasUpdate"))
        assertEquals("library", status.getString("source"))
        assertEquals(apk.size.toLong(), status.getLong("sizeBytes"))
        // The signature joins "lib", the file's modification time cut to whole seconds, and the
        // size. For example, a time of 1700000123456 ms gives 1700000123000.
        assertEquals("lib|${file.lastModified() / 1000 * 1000}|${apk.size}", status.getString("signature"))
    }

    @Test
    fun theReleaseJsonIsTheFallbackAndNeitherMeansUnreachable() {
        site.write(
            "repos/example-owner/quavifen-puja/releases/latest",
            """{"tag_name":"v9.0.1","assets":[{"name":"notes.txt"},{"name":"quavifen-9.0.1.apk",
               "browser_download_url":"${site.base}/dl/q.apk","size":70000,"updated_at":"2026-12-01T00:00:00Z"}]}"""
        )
        val release = checkedStatus()
        assertTrue(release.getBoolean("hasUpdate"))
        assertEquals("github", release.getString("source"))
        assertEquals("정식 릴리스 v9.0.1", release.getString("versionLabel"))

        // Removing repos leaves neither a release JSON nor an APK, so no source answers.
        File(site.root, "repos").deleteRecursively()
        val none = checkedStatus()
        assertFalse(none.getBoolean("reachable"))
        assertEquals("", none.getString("source"))
    }

    @Test
    fun updateDownloadsTheApkAndOpensTheInstallerOrItsPermissionScreen() {
        site.write("apps/quavifen.apk", apk)
        checkedStatus()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        activity.bridge().startPrivateLibraryUpdate()
        waitUntil { activity.mainWeb.recorded().scripts.any { "onPrivateUpdateProgress" in it } }
        assertTrue(pageReceived("onPrivateUpdateProgress").getBoolean("error"))
        // Without permission, the progress callback reports an error and the unknown-sources
        // settings screen is opened.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.bridge().startPrivateLibraryUpdate()
        // With permission, the download runs until the progress callback reports 100 percent.
        waitUntil { pageReceived("onPrivateUpdateProgress").getInt("percent") == 100 }
        val done = pageReceived("onPrivateUpdateProgress")
        assertTrue(done.getBoolean("done") && !done.getBoolean("error"))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.quavifen.app.fileprovider", install.data!!.authority)
        // The APK is saved in the cache directory and passed to the installer as a content URI
        // through the file provider.
        assertTrue(File(app.cacheDir, "updates/quavifen-update.apk").readBytes().contentEquals(apk))
        // The installer opened, but the app was not replaced: the build is still on offer.
        assertTrue(checkedStatus().getBoolean("hasUpdate"))
    }
}
