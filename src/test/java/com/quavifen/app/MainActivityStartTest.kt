package com.quavifen.app

import android.app.AlarmManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.RemoteViews
import com.quavifen.app.alarm.AlarmConfigStore
import com.quavifen.app.alarm.MorningAlarmConfig
import com.quavifen.app.databinding.ActivityLockscreenBinding
import com.quavifen.app.databinding.ActivityMainBinding
import com.quavifen.app.databinding.BodhiAppWidgetBinding
import com.quavifen.app.databinding.NotificationTtsControlsBinding
import com.quavifen.app.lockscreen.LockScreenActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun launcherIntentLoadsIndexPageWithBridgeOnBothWebViews() {
        val activity = launchMain().get()
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        val binding = ActivityMainBinding.bind(root)
        assertSame(activity.mainWeb, binding.mainWebview)
        assertEquals(
            "https://appassets.androidplatform.net/assets/ui/index.html",
            shadowOf(activity.mainWeb).lastLoadedUrl
        )
        assertNotNull(shadowOf(activity.mainWeb).getJavascriptInterface("AndroidBridge"))
        // The library site gets only the speech calls of its polyfill, not the app's bridge.
        val libraryBridge = shadowOf(activity.libraryWeb).getJavascriptInterface("AndroidBridge")
        val libraryCalls = libraryBridge.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
        assertEquals(setOf("speakText", "stopTts", "notifyTtsPaused", "notifyTtsStopped"), libraryCalls.map { it.name }.toSet())
        assertEquals(View.GONE, activity.libraryWeb.visibility)
    }

    @Test
    fun startReArmsSavedAlarmsAndStartsLibrarySync() {
        AlarmConfigStore.save(app, MorningAlarmConfig(enabled = true, hour = 6, minute = 30))
        val activity = launchMain().get()
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        assertNotNull(shadowOf(alarmManager).nextScheduledAlarm)
        // The library's first sync runs at once; its server is not reachable in tests, so the
        // failure is what it records.
        waitUntil { !JSONObject(activity.bridge().getDhammadanaLibraryState()).isNull("last_error") }
    }

    @Test
    fun lockScreenWidgetAndNotificationLayoutsInflate() {
        lockScreen()
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        val lockRoot = lock.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(ActivityLockscreenBinding.bind(lockRoot).tvQuestionText.text.isNotEmpty())
        // Widgets and notifications are RemoteViews: their layouts must inflate through them.
        val widget = RemoteViews(app.packageName, R.layout.bodhi_app_widget).apply(app, FrameLayout(app))
        assertNotNull(BodhiAppWidgetBinding.bind(widget).widgetTtsBar)
        val controls = RemoteViews(app.packageName, R.layout.notification_tts_controls).apply(app, FrameLayout(app))
        assertNotNull(NotificationTtsControlsBinding.bind(controls).notifBtnStop)
        assertNotNull(BodhiAppWidgetBinding.inflate(LayoutInflater.from(app)).widgetRoot)
    }
}
