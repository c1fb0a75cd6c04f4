/*
 * Runs the puja pack sync against a stub server whose catalog lists one pack with text, audio and
 * sync marks. Tests start MainActivity, let a forced or periodic sync store the pack, and read the
 * state and content JSON through the bridge. The stored audio is fetched through the activity's
 * request handler with a Range header. Other tests count periodic ticks pending on the main
 * looper, dismiss a notice while a download is held, and switch auto download off, which holds
 * only unforced syncs.
 */
package com.quavifen.app.library

import android.os.Looper
import com.quavifen.app.MainActivity
import com.quavifen.app.app
import com.quavifen.app.bridge
import com.quavifen.app.launchMain
import com.quavifen.app.pageRequest
import com.quavifen.app.serve
import com.quavifen.app.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PujaPackSyncTest {
    private val site = StubSite()
    /**
     * Values cycle every 251 bytes, so a slice taken at the wrong offset would not match.
     */
    private val audio = ByteArray(4000) { (it % 251).toByte() }

    @After
    fun closeSite() = site.close()

    private fun publish(version: Int, text: String) {
        site.write("packs/dawn/text.html", text)
        site.write("packs/dawn/chant.mp3", audio)
        site.write("packs/dawn/sync.json", """{"marks":[0,1500]}""")
        // The pack id holds a space and a slash. The text and sync URLs are relative, while the
        // audio URL starts with a slash.
        site.write(
            "catalog.json",
            """{"packs":[{"id":"dawn chant/1","title":"새벽 예불","version":$version,"updatedAt":"2026-12-0$version",
              "textUrl":"packs/dawn/text.html","audioUrl":"/packs/dawn/chant.mp3","syncUrl":"packs/dawn/sync.json"}]}"""
        )
    }

    /** Publishes the first version, starts the app and lets a forced sync store the pack. */
    private fun startWithFirstVersion(text: String): MainActivity {
        publish(1, text)
        val activity = launchMain().get()
        waitUntil { activity.bridge().syncPujaPacks(true) }
        waitUntil { activity.state().getJSONArray("packs").length() == 1 }
        return activity
    }

    private fun MainActivity.state() = JSONObject(bridge().getPujaPackSyncState())
    private fun MainActivity.content() = JSONObject(bridge().loadPujaPackContent("dawn chant/1"))

    @Test
    fun startSyncsPacksWhichThePageLoadsAndPlays() {
        publish(1, "<p>예불문 1</p>")
        val activity = launchMain().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS) // the periodic sync's first check
        waitUntil { activity.state().getJSONArray("packs").length() == 1 }
        val state = activity.state()
        // The stored id has the space and the slash replaced by underscores, so "dawn chant/1"
        // becomes "dawn_chant_1".
        assertEquals("dawn_chant_1", state.getJSONArray("packs").getJSONObject(0).getString("id"))
        assertEquals("dawn_chant_1", state.getJSONArray("pendingNoticeIds").getString(0))

        val content = activity.content()
        assertEquals("<p>예불문 1</p>", content.getString("content"))
        assertEquals("html", content.getString("kind"))
        assertEquals("""{"marks":[0,1500]}""", content.getString("syncJson"))
        val audioUrl = content.getString("audioUrl")
        assertEquals("https://appassets.androidplatform.net/puja-pack-cache/dawn_chant_1/audio.mp3", audioUrl)
        // Bytes 100 to 199 come back as a 206 reply holding exactly those 100 bytes.
        val ranged = activity.serve(pageRequest(audioUrl.removePrefix("https://appassets.androidplatform.net"), mapOf("Range" to "bytes=100-199")))!!
        assertEquals(206, ranged.statusCode)
        assertArrayEquals(audio.copyOfRange(100, 200), ranged.data.readBytes())

        // Dismissal takes the catalog id, not the stored one.
        activity.bridge().dismissPujaPackNotice("dawn chant/1")
        assertEquals(0, activity.state().getJSONArray("pendingNoticeIds").length())
    }

    /** The periodic sync's ticks waiting on the main looper (its dump names each message's callback). */
    private fun pendingTicks(): Int {
        val lines = mutableListOf<String>()
        // dump hands each line describing the queue to the printer. A line naming the lambda
        // inside startPeriodicSync marks one pending tick.
        Looper.getMainLooper().dump({ lines += it }, "")
        return lines.count { "PujaPackSyncStore\$startPeriodicSync" in it }
    }

    @Test
    fun aSecondStartReplacesThePeriodicTick() {
        launchMain()
        launchMain()
        // Two starts leave one tick, so a start removes the earlier tick before posting its own.
        assertEquals(1, pendingTicks())
    }

    @Test
    fun aNoticeDismissedWhileASyncDownloadsStaysDismissed() {
        val activity = startWithFirstVersion("<p>예불문</p>")
        site.write("packs/eve/text.txt", "저녁 예불")
        site.write(
            "catalog.json",
            """{"packs":[{"id":"dawn chant/1","version":1,"updatedAt":"2026-12-01","textUrl":"packs/dawn/text.html"},
              {"id":"eve","version":1,"textUrl":"packs/eve/text.txt"}]}"""
        )
        // The eve text download is held so that the dismissal lands while the sync is still
        // running.
        val eveText = site.hold("/packs/eve/text.txt")
        waitUntil { activity.bridge().syncPujaPacks(true) }
        eveText.reached.await()
        activity.bridge().dismissPujaPackNotice("dawn chant/1")
        eveText.release.countDown()
        waitUntil { activity.state().getJSONArray("packs").length() == 2 }
        // Only eve's notice remains; finishing the sync did not bring back the dawn notice
        // dismissed midway.
        assertEquals("[\"eve\"]", activity.state().getJSONArray("pendingNoticeIds").toString())
    }

    @Test
    fun newerVersionIsFetchedAgainAndAutoDownloadOffHoldsUnforcedSyncs() {
        val activity = startWithFirstVersion("<p>옛 예불문</p>")
        publish(2, "<p>새 예불문</p>")
        activity.bridge().setPujaAutoDownloadEnabled(false)
        // With auto download off, an unforced sync is declined and state reports the setting.
        assertFalse(activity.bridge().syncPujaPacks(false))
        assertFalse(activity.state().getBoolean("autoDownloadEnabled"))
        // A forced sync still runs and fetches version 2, which replaces the stored text.
        waitUntil { activity.bridge().syncPujaPacks(true) }
        waitUntil { activity.content().getString("content") == "<p>새 예불문</p>" }
    }
}
