package com.quavifen.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssetServingTest {
    private val bell = "/assets/data/audio/start_bell.wav"

    @Test
    fun bundledAudioIsServedWithRanges() {
        val activity = launchMain().get()
        val whole = app.assets.open("data/audio/start_bell.wav").readBytes()

        val partial = activity.serve(pageRequest(bell, mapOf("Range" to "bytes=10-19")))!!
        assertEquals(206, partial.statusCode)
        assertEquals("bytes 10-19/${whole.size}", partial.responseHeaders["Content-Range"])
        assertArrayEquals(whole.copyOfRange(10, 20), partial.data.readBytes())

        val suffix = activity.serve(pageRequest(bell, mapOf("Range" to "bytes=-4")))!!
        assertArrayEquals(whole.copyOfRange(whole.size - 4, whole.size), suffix.data.readBytes())

        val full = activity.serve(pageRequest(bell))!!
        assertEquals(200, full.statusCode)
        assertArrayEquals(whole, full.data.readBytes())

        val head = activity.serve(pageRequest(bell, method = "HEAD"))!!
        assertEquals(whole.size.toString(), head.responseHeaders["Content-Length"])
        assertEquals(0, head.data.readBytes().size)
    }

    @Test
    fun malformedOrUnsatisfiableRangesGet416() {
        val activity = launchMain().get()
        assertEquals(416, activity.serve(pageRequest(bell, mapOf("Range" to "bytes=abc")))!!.statusCode)
        assertEquals(416, activity.serve(pageRequest(bell, mapOf("Range" to "bytes=999999-")))!!.statusCode)
        assertEquals(416, activity.serve(pageRequest(bell, mapOf("Range" to "bytes=-0")))!!.statusCode)
    }

    @Test
    fun practiceConstantsAndBundledSyncRecordsComeFromTheAssets() {
        val bridge = launchMain().get().bridge()
        val constants = app.assets.open("ui/data/practice-constants.json").reader().readText()
        assertEquals(constants, bridge.getPracticeConstantsJson())
        val record = app.assets.open("ui/sync/pandita-morning-8.json").reader().readText()
        assertEquals(record, bridge.loadBundledAudioSyncRecord("pandita-morning-8"))
        assertEquals("", bridge.loadBundledAudioSyncRecord("other-book"))
    }
}
