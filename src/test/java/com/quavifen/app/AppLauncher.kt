package com.quavifen.app

import android.app.Activity
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The README's start command, not a test (surefire runs only *Test classes): under Robolectric,
 * the app's host here, it resolves the manifest's MAIN/LAUNCHER activity, starts it from that
 * intent and prints what the main screen loaded.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launchIntent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val activityClass = Class.forName(launchIntent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launchIntent).setup().get()
        val mainWebView = shadowOf(activity.findViewById<WebView>(R.id.main_webview))
        println("Launcher activity: ${activityClass.name}")
        println("Main screen loaded: ${mainWebView.lastLoadedUrl}")
        println("JavaScript bridge: " + if (mainWebView.getJavascriptInterface("AndroidBridge") != null) "AndroidBridge" else "none")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
