/*
 * Robolectric tests of the home-screen widget. bridge.updateWidget draws a meditation count, a
 * quote and its source into a widget created through the shadow AppWidgetManager. The widget's
 * buttons start MainActivity with navigate_to and navigate_sub extras. installWidgetToHomeScreen
 * shows a different toast depending on whether the launcher supports pinning.
 */
package com.quavifen.app.widget

import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.quavifen.app.MainActivity
import com.quavifen.app.R
import com.quavifen.app.app
import com.quavifen.app.bridge
import com.quavifen.app.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * The shadow is looked up again on every read, so each test talks to the current app's
     * manager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun updateWidgetDrawsStatsAndButtonsOpenTheirPages() {
        // The widget is created before the update, so getViewFor has an id to render.
        val id = widgets.createWidget(BodhiAppWidgetProvider::class.java, R.layout.bodhi_app_widget)
        launchMain().get().bridge().updateWidget(45, "마음이 모든 것에 앞선다.", "Dhp 1")
        val view = widgets.getViewFor(id)
        fun text(viewId: Int) = view.findViewById<TextView>(viewId).text.toString()
        // The badge holds the count 45 inside a longer text.
        assertTrue(text(R.id.widget_meditation_badge).contains("45"))
        assertEquals("마음이 모든 것에 앞선다.", text(R.id.widget_quote_text))
        assertEquals("Dhp 1", text(R.id.widget_sutta_source))

        // Earlier starts are cleared, so each nextStartedActivity below is the one the click
        // caused.
        shadowOf(app).clearNextStartedActivities()
        view.findViewById<TextView>(R.id.widget_btn_nav_puja).performClick()
        val puja = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, puja.component!!.className)
        // The puja button opens page-reader with the sub-page "puja", while the guide button sends
        // page-guide and no sub-page at all.
        assertEquals("page-reader", puja.getStringExtra("navigate_to"))
        assertEquals("puja", puja.getStringExtra("navigate_sub"))
        view.findViewById<TextView>(R.id.widget_btn_nav_guide).performClick()
        val guide = shadowOf(app).nextStartedActivity
        assertEquals("page-guide", guide.getStringExtra("navigate_to"))
        assertNull(guide.getStringExtra("navigate_sub"))
    }

    @Test
    fun installAsksTheHostToPinWhereSupported() {
        val bridge = launchMain().get().bridge()
        widgets.setRequestPinAppWidgetSupported(true)
        bridge.installWidgetToHomeScreen()
        // With pinning supported, the toast asks the user to check the add dialog; otherwise it
        // tells them to long-press instead.
        assertEquals("홈 화면 추가 창을 확인해주세요.", ShadowToast.getTextOfLatestToast())
        widgets.setRequestPinAppWidgetSupported(false)
        bridge.installWidgetToHomeScreen()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("길게 눌러"))
    }
}
