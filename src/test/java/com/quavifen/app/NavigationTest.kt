package com.quavifen.app

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private fun MainActivity.scripts() = mainWeb.recorded().scripts

    @Test
    fun navigationExtrasReachThePageOnceLoaded() {
        val activity = launchMain {
            putExtra("navigate_to", "page-reader")
            putExtra("navigate_sub", "puja")
        }.get()
        assertTrue(activity.scripts().none { "navigateToPage" in it })
        activity.pageLoaded()
        val nav = activity.scripts().single { "navigateToPage" in it }
        assertTrue(nav, "window.navigateToPage(\"page-reader\")" in nav && "tabSwitchReaderPuja" in nav)
    }

    @Test
    fun alarmIntentBecomesMorningAlarmPayloadAlsoThroughNewIntent() {
        val controller = launchMain()
        val activity = controller.get()
        activity.pageLoaded()
        controller.newIntent(Intent(launcherIntent()).apply {
            putExtra("alarm_triggered", true)
            putExtra("alarm_stage", "puja")
            putExtra("alarm_hour", 6)
            putExtra("alarm_minute", 15)
        })
        val payload = activity.lastAlarmPayload()
        assertEquals("puja", payload.getString("stage"))
        assertEquals(6, payload.getInt("hour"))
        assertEquals(15, payload.getInt("minute"))
        assertFalse(payload.getBoolean("fromBackgroundService"))

        controller.newIntent(Intent(launcherIntent()).putExtra("navigate_to", "page-guide"))
        assertEquals("if (window.navigateToPage) { window.navigateToPage(\"page-guide\"); }", activity.scripts().last())
    }

    @Test
    fun backClosesLibraryOverlayOrGoesBackInIt() {
        val activity = launchMain().get()
        activity.bridge().setLibraryOverlayVisible(true, 0)
        shadowOf(activity.libraryWeb).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.libraryWeb).goBackInvocations)
        assertEquals(View.VISIBLE, activity.libraryWeb.visibility)

        shadowOf(activity.libraryWeb).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(View.GONE, activity.libraryWeb.visibility)
        assertTrue("navigateToPage('page-home'" in activity.scripts().last())
    }

    @Test
    fun backAsksThePageThenASecondUnhandledPressFinishes() {
        val activity = launchMain().get()
        val web = activity.mainWeb.recorded()
        activity.onBackPressed()
        assertTrue("handleAndroidBack" in web.scripts.last())
        web.callbacks.last()!!.onReceiveValue("true")
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        web.callbacks.last()!!.onReceiveValue("false")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        web.callbacks.last()!!.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun libraryOverlayOpensOnTheSiteOrTheSavedPositionAndHides() {
        val activity = launchMain().get()
        activity.bridge().setLibraryOverlayVisible(true, 120)
        assertEquals(View.VISIBLE, activity.libraryWeb.visibility)
        assertEquals("https://dhammadana.kr", shadowOf(activity.libraryWeb).lastLoadedUrl)
        assertEquals(120, (activity.libraryWeb.layoutParams as android.widget.FrameLayout.LayoutParams).bottomMargin)
        activity.bridge().setLibraryOverlayVisible(false, 0)
        assertEquals(View.GONE, activity.libraryWeb.visibility)

        app.getSharedPreferences("quavifen_ui_prefs", 0).edit()
            .putString("library_last_url", "https://dhammadana.kr/books/7").commit()
        val second = launchMain().get()
        second.bridge().setLibraryOverlayVisible(true, 0)
        assertEquals("https://dhammadana.kr/books/7", shadowOf(second.libraryWeb).lastLoadedUrl)
    }
}
