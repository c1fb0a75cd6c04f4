/*
 * Runs the Dhammadana library against a local stub server. publish writes versions.json, the
 * catalog and every file the catalog lists; each test then drives syncs and downloads through the
 * page bridge and reads the library state JSON. Bridge work runs in the background, so tests wait
 * until no sync is in flight and no download is active. Cached files are checked by fetching the
 * URLs the state hands out through the activity's request handler, range requests included.
 * Further tests cover withdrawal notices, a record written mid-sync, an unsupported schema,
 * failure back-off and a 304 reply.
 */
package com.quavifen.app.library

import android.content.Intent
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class DhammadanaLibraryTest {
    private val site = StubSite()
    private val text = """{"title":"법구경","paragraphs":["마음이 모든 것에 앞선다."]}"""
    private val parallel = """{"lang":"pi","paragraphs":["Manopubbaṅgamā dhammā"]}"""
    private val pdf = ByteArray(3000) { it.toByte() }
    private val cover = ByteArray(500) { 1 }
    private val figure = ByteArray(600) { 2 }
    private val chapters = listOf(ByteArray(5000) { 3 }, ByteArray(6000) { 4 })
    private lateinit var activity: MainActivity
    private val cacheHost = "https://appassets.androidplatform.net"

    /**
     * Produces a lowercase hex digest, the form the catalog's sha256 fields carry here.
     */
    private fun sha(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Writes the library's server: versions, catalog (two books) and the files they list. */
    private fun publish(firstBookStatus: String = "active", thirdBook: Boolean = false) {
        site.write("files/b1/text.json", text)
        site.write("files/b1/book.pdf", pdf)
        site.write("files/b1/book.epub", pdf)
        site.write("files/b1/parallel_pi.json", parallel)
        site.write("covers/b1.png", cover)
        site.write("assets/b1/fig1.webp", figure)
        chapters.forEachIndexed { i, bytes -> site.write("files/b1/audio/${i + 1}.mp3", bytes) }
        // One chapter URL starts with a slash and the other does not. Both chapters are expected
        // to download, so either form is resolved against the site.
        site.write("files/b1/audiobook.json", """{"chapters":[
            {"chapter":1,"url":"/files/b1/audio/1.mp3","size":${chapters[0].size}},
            {"chapter":2,"url":"files/b1/audio/2.mp3","size":${chapters[1].size}}]}""")
        site.write("api/v1/versions.json", """{"books":{
            "b1":{"status":"$firstBookStatus","version":"1","license_version":"1"},
            "b2":{"status":"active","version":"1","license_version":"1"}}}""")
        // The third book is listed only on request; it checks whether a sync that got 304 on
        // versions.json takes in new catalog entries.
        val third = if (thirdBook) """,{"id":"b3","title":"새 자료","status":"active","app":{"download":false}}""" else ""
        // epub1 declares the cover's hash instead of the hash of its own bytes, so its download
        // fails verification. b2 allows no download, so it is listed but never cached.
        site.write("api/v1/catalog.json", """{"schema":"dhammadana-catalog","schema_version":1,"catalog_version":"2026.12",
            "books":[
              {"id":"b1","title":"법구경","status":"$firstBookStatus","version":"1","license_version":"1",
               "app":{"download":true,"offline_storage":true,"auto_download":true},"cover":"/covers/b1.png",
               "files":[
                 {"file_id":"text","format":"dhammadana-text","required":true,"url":"/files/b1/text.json",
                  "size":${text.toByteArray().size},"sha256":"${sha(text.toByteArray())}","assets":["/assets/b1/fig1.webp"]},
                 {"file_id":"pdf1","format":"pdf","url":"/files/b1/book.pdf","size":${pdf.size},"sha256":"${sha(pdf)}","mime":"application/pdf"},
                 {"file_id":"epub1","format":"epub","url":"/files/b1/book.epub","size":${pdf.size},"sha256":"${sha(cover)}"}],
               "parallel":[{"lang":"pi","url":"/files/b1/parallel_pi.json"}],
               "audiobook":{"url":"/files/b1/audiobook.json"}},
              {"id":"b2","title":"권리 확인 중","status":"active","version":"1","license_version":"1","app":{"download":false}}$third]}""")
    }

    private fun state() = JSONObject(activity.bridge().getDhammadanaLibraryState())
    private fun book(id: String): JSONObject {
        val books = state().getJSONArray("books")
        // first throws when no book has the id, which fails the test.
        return (0 until books.length()).map { books.getJSONObject(it) }.first { it.getString("id") == id }
    }

    /**
     * Each state() call fetches the state anew, so both halves of the check read current values.
     */
    private fun idle() = !state().getBoolean("sync_in_flight") && state().getJSONArray("active_downloads").length() == 0
    private fun syncNow() {
        // The call is repeated until the bridge accepts a new sync and returns true.
        waitUntil { activity.bridge().syncDhammadanaLibrary(true) }
        waitUntil { idle() }
    }

    private fun served(url: String, headers: Map<String, String> = emptyMap()) =
        activity.serve(pageRequest(url.removePrefix(cacheHost), headers))!!

    @Before
    fun start() {
        activity = launchMain().get()
        waitUntil { idle() } // the start's own sync ends (no catalog is published yet)
    }

    @After
    fun closeSite() = site.close()

    @Test
    fun syncListsBooksAndCachesTheAutoDownloadBook() {
        publish()
        syncNow()
        val b1 = book("b1")
        assertTrue(b1.getBoolean("_cached"))
        assertEquals(text, activity.bridge().loadDhammadanaBookText("b1"))
        assertFalse(book("b2").getBoolean("_cached"))
        // Only b1 asks for auto download, so the count is 1.
        assertEquals(1, state().getInt("cached_auto_count"))

        val coverUrl = b1.getString("_cached_cover")
        assertTrue(coverUrl, coverUrl.startsWith("$cacheHost/dhammadana-cache/assets/") && coverUrl.endsWith(".png"))
        assertArrayEquals(cover, served(coverUrl).data.readBytes())
        val figureUrl = b1.getJSONObject("_asset_url_map").getString("/assets/b1/fig1.webp")
        assertTrue(figureUrl.endsWith(".webp"))
        assertEquals("image/webp", served(figureUrl).mimeType)
        // The figure is mapped under both its catalog path and its absolute site URL, and both
        // keys point to the same cached file.
        assertEquals(b1.getJSONObject("_asset_url_map").getString("${site.base}/assets/b1/fig1.webp"), figureUrl)
    }

    @Test
    fun optionalFilesParallelTextsAndAudiobookChaptersDownload() {
        publish()
        syncNow()
        val bridge = activity.bridge()
        assertTrue(bridge.downloadDhammadanaFile("b1", "pdf1"))
        assertTrue(bridge.downloadDhammadanaFile("b1", "epub1"))
        assertTrue(bridge.downloadDhammadanaFile("b1", "parallel:pi"))
        // b2 allows no download, so the request returns false without starting one.
        assertFalse(bridge.downloadDhammadanaFile("b2", "text"))
        waitUntil { idle() }
        // epub1's sha256 does not match what the server sends, so it is not kept.
        assertEquals("[\"pdf1\"]", book("b1").getJSONArray("_optional_downloaded").toString())
        assertEquals(parallel, bridge.loadDhammadanaParallel("b1", "pi"))
        assertFalse(bridge.openDhammadanaOptionalFile("b1", "epub1"))
        assertTrue(bridge.openDhammadanaOptionalFile("b1", "pdf1"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        assertEquals("com.quavifen.app.fileprovider", opened.data!!.authority)

        assertTrue(bridge.downloadDhammadanaAudiobook("b1", 0))
        waitUntil { book("b1").getJSONArray("_audiobook_cached_chapters").length() == 2 }
        val chapter2 = book("b1").getJSONObject("_audiobook_url_map").getString("2")
        assertTrue(chapter2.endsWith("/dhammadana-cache/books/b1/audio/2.mp3"))
        val ranged = served(chapter2, mapOf("Range" to "bytes=0-99"))
        // A Range of bytes 0 to 99 yields a 206 reply with exactly the first 100 bytes of chapter
        // 2.
        assertEquals(206, ranged.statusCode)
        assertArrayEquals(chapters[1].copyOfRange(0, 100), ranged.data.readBytes())
        assertTrue(JSONObject(bridge.loadDhammadanaAudiobookManifest("b1")).has("chapters"))
    }

    @Test
    fun withdrawnBookIsDeletedWithANoticeThatCanBeDismissed() {
        publish()
        syncNow()
        publish(firstBookStatus = "withdrawn")
        syncNow()
        // Once b1 is withdrawn its cached text is deleted, so loading it returns the empty string.
        assertEquals("", activity.bridge().loadDhammadanaBookText("b1"))
        val notice = state().getJSONArray("notices").getJSONObject(0)
        assertEquals("b1", notice.getString("id"))
        assertEquals("withdrawn", notice.getString("kind"))
        assertTrue(activity.bridge().dismissDhammadanaNotice("b1"))
        assertEquals(0, state().getJSONArray("notices").length())
    }

    @Test
    fun aFileRecordedWhileASyncRunsKeepsItsRecord() {
        publish()
        syncNow()
        // hold blocks the catalog request in the stub. reached signals that the request has
        // arrived, and release lets it finish.
        val catalogRequest = site.hold("/api/v1/catalog.json")
        waitUntil { activity.bridge().syncDhammadanaLibrary(true) }
        catalogRequest.reached.await()
        // The pdf1 record is written while the sync waits on the catalog. After the sync finishes,
        // the record must still be there rather than lost to the sync's own write of state.
        assertTrue(activity.bridge().downloadDhammadanaFile("b1", "pdf1"))
        waitUntil { book("b1").getJSONObject("_recorded_files").has("pdf1") }
        catalogRequest.release.countDown()
        waitUntil { idle() }
        assertTrue(book("b1").getJSONObject("_recorded_files").has("pdf1"))
    }

    @Test
    fun aCatalogInAnUnsupportedSchemaIsReportedAndNotTakenAsSynced() {
        publish()
        syncNow()
        val synced = state().getLong("last_sync_at_ms")
        site.write("api/v1/catalog.json", """{"schema":"dhammadana-catalog","schema_version":2,"books":[]}""")
        syncNow()
        assertTrue(state().getBoolean("schema_unsupported"))
        // The unsupported schema leaves last_sync_at_ms at the earlier successful sync's value.
        assertEquals(synced, state().getLong("last_sync_at_ms"))
    }

    @Test
    fun failuresBackOffUnforcedSyncsWaitAnd304KeepsTheCatalog() {
        val stateFile = File(app.filesDir, "dhammadana/state.json")
        val now = System.currentTimeMillis()
        // The start's own sync failed (nothing is published): retry after the ladder's first step.
        assertEquals("versions.json HTTP 404", state().getString("last_error"))
        // The first failure waits 60 s, checked to within a second.
        assertEquals(now + 60_000.0, state().getLong("next_retry_at_ms").toDouble(), 1_000.0)
        syncNow()
        val failed = JSONObject(stateFile.readText())
        // The forced retry fails again and the wait grows to 300 s; failures and daily retries
        // both count two.
        assertEquals(now + 300_000.0, failed.getLong("next_retry_at_ms").toDouble(), 1_000.0)
        assertEquals(2, failed.getInt("failures"))
        assertEquals(2, failed.getInt("daily_retry_count"))

        publish()
        syncNow()
        assertTrue(state().isNull("last_error"))
        // Right after a successful sync, an unforced sync is declined.
        assertFalse(activity.bridge().syncDhammadanaLibrary(false))

        // Six hours on, versions.json keeps its ETag, so the server answers 304 and the catalog
        // stays as it is. Fetched anew, these versions would change b2 and bring in the third book.
        val versions = File(site.root, "api/v1/versions.json")
        val sameVersion = versions.lastModified()
        publish(thirdBook = true)
        versions.writeText(versions.readText().replace(""""b2":{"status":"active"""", """"b2":{"status":"paused"""" ))
        // Rewriting the file moved its modification time, and this sets it back to the value read
        // before the rewrite.
        versions.setLastModified(sameVersion)
        // Moving last_sync_at_ms seven hours back makes an unforced sync due again.
        stateFile.writeText(JSONObject(stateFile.readText()).put("last_sync_at_ms", now - 7 * 3_600_000L).toString())
        assertTrue(activity.bridge().syncDhammadanaLibrary(false))
        waitUntil { idle() }
        assertTrue(state().getLong("last_sync_at_ms") >= now)
        // Still two books: after the 304 the catalog was kept, so b3 did not come in.
        assertEquals(2, state().getJSONArray("books").length())
    }
}
