package com.quavifen.app

import android.Manifest
import android.content.ClipboardManager
import android.content.pm.ActivityInfo
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeCallsTest {
    private fun openedBy(call: () -> Unit): String? {
        call()
        return shadowOf(app).nextStartedActivity?.action
    }

    @Test
    fun settingsCallsOpenTheirScreens() {
        val activity = launchMain().get()
        val bridge = activity.bridge()
        shadowOf(app).clearNextStartedActivities()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, openedBy(bridge::openExactAlarmSettings))
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, openedBy(bridge::openFullScreenAlarmSettings))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, openedBy(bridge::openOverlaySettings))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, openedBy(bridge::requestIgnoreBatteryOptimizations))
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, openedBy(bridge::openPowerSaveSettings))
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, openedBy(bridge::openDisplaySettings))
        assertEquals("com.android.settings.TTS_SETTINGS", openedBy(bridge::openTtsSettings))
    }

    @Test
    fun notificationPermissionIsAskedOnceThenItsSettingsOpen() {
        val activity = launchMain().get()
        val prefs = app.getSharedPreferences("quavifen_alarm_prefs", 0)
        assertFalse(prefs.getBoolean("asked_post_notifications", false))
        activity.bridge().requestNotificationPermission()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(prefs.getBoolean("asked_post_notifications", false))
        shadowOf(app).clearNextStartedActivities()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, openedBy(activity.bridge()::requestNotificationPermission))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(openedBy(activity.bridge()::requestNotificationPermission))
    }

    @Test
    fun userPrefsSnapshotRoundTripsAndRejectsNonObjects() {
        val bridge = launchMain().get().bridge()
        assertEquals("{}", bridge.loadUserPrefsSnapshot())
        assertTrue(bridge.saveUserPrefsSnapshot("""{"theme":"dark","size":3}"""))
        assertEquals("dark", JSONObject(bridge.loadUserPrefsSnapshot()).getString("theme"))
        assertFalse(bridge.saveUserPrefsSnapshot("  "))
        assertFalse(bridge.saveUserPrefsSnapshot("[1,2]"))
        assertEquals("dark", JSONObject(bridge.loadUserPrefsSnapshot()).getString("theme"))
    }

    @Test
    fun audioSyncRecordsAreKeptForPujaBooksOnly() {
        val bridge = launchMain().get().bridge()
        assertEquals("", bridge.loadAudioSyncRecord("pandita-morning-5"))
        assertTrue(bridge.saveAudioSyncRecord("pandita-morning-5", """{"marks":[1,2]}"""))
        assertEquals("""{"marks":[1,2]}""", bridge.loadAudioSyncRecord("pandita-morning-5"))
        assertFalse(bridge.saveAudioSyncRecord("../other", "{}"))
        assertEquals("", bridge.loadAudioSyncRecord("other"))
    }

    @Test
    fun soundVolumeScaleHasTwoLevels() {
        val bridge = launchMain().get().bridge()
        assertEquals(1.0f, bridge.getSoundVolumeScale())
        assertEquals(0.5f, bridge.setSoundVolumeScale(0.3f))
        assertEquals(0.5f, bridge.getSoundVolumeScale())
        assertEquals(1.0f, bridge.setSoundVolumeScale(0.56f))
        assertEquals(1.0f, bridge.getSoundVolumeScale())
    }

    @Test
    fun screenSettingsApplyToTheWindow() {
        val activity = launchMain().get()
        val bridge = activity.bridge()
        fun keptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertTrue(bridge.getKeepScreenOn() && keptOn())
        assertFalse(bridge.setKeepScreenOn(false))
        assertFalse(bridge.getKeepScreenOn() || keptOn())
        assertFalse(JSONObject(bridge.getScreenProtectionStatus()).getBoolean("keepScreenOn"))

        bridge.setScreenOrientationMode("landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        bridge.setScreenOrientationMode("sensor_landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        bridge.setScreenOrientationMode("anything")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun smallCallsReachTheSystem() {
        val activity = launchMain().get()
        val bridge = activity.bridge()
        assertTrue(bridge.copyToClipboard("일체개고"))
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("일체개고", clip.getItemAt(0).text)
        bridge.showToast("안녕")
        assertEquals("안녕", ShadowToast.getTextOfLatestToast())
        bridge.vibrate(0)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertEquals("1.1.25", bridge.getAppVersionName())
        bridge.exitApp()
        assertTrue(activity.isFinishing)
    }
}
