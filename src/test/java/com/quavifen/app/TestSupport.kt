package com.quavifen.app

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script evaluated on a WebView (Robolectric's own shadow keeps only the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    val callbacks = mutableListOf<ValueCallback<String>?>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        callbacks += callback
        super.evaluateJavascript(script, callback)
    }
}

val app get() = RuntimeEnvironment.getApplication()

fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

/** Starts MainActivity from the launcher intent (plus extras), as the launcher would. */
fun launchMain(extras: Intent.() -> Unit = {}): ActivityController<MainActivity> {
    // Robolectric gives each test new app folders inside one process, while FileProvider keeps the
    // folders it resolved first for the whole process: let it resolve this test's folders.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java, launcherIntent().apply(extras)).setup()
}

val MainActivity.mainWeb: WebView get() = findViewById(R.id.main_webview)
val MainActivity.libraryWeb: WebView get() = findViewById(R.id.library_webview)
fun WebView.recorded(): RecordingWebView = Shadow.extract(this)

/** The bridge object that MainActivity registered on its main WebView, as the page sees it. */
fun MainActivity.bridge(): MainActivity.AndroidBridge =
    shadowOf(mainWeb).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge

/** The page reports that it finished loading. */
fun MainActivity.pageLoaded() {
    shadowOf(mainWeb).webViewClient.onPageFinished(mainWeb, shadowOf(mainWeb).lastLoadedUrl)
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for work on the app's background threads, running the main looper meanwhile. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        idleMain()
        Thread.sleep(20)
    }
    idleMain()
}

/** A request from the page for a path on the app's virtual asset host. */
fun pageRequest(path: String, headers: Map<String, String> = emptyMap(), method: String = "GET") =
    object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse("https://appassets.androidplatform.net$path")
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

/** What the main WebView's client answers for a request, as the WebView would ask it. */
fun MainActivity.serve(request: android.webkit.WebResourceRequest) =
    shadowOf(mainWeb).webViewClient.shouldInterceptRequest(mainWeb, request)

/** The device is locked, as when the lock-screen quiz shows (Robolectric's unlocked keyguard
 * would answer the quiz's dismiss request on a callback it does not pass). */
fun lockScreen() =
    shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)

/** The payload of the last window.handleMorningAlarmTrigger(...) call made on the main page. */
fun MainActivity.lastAlarmPayload(): org.json.JSONObject {
    val js = mainWeb.recorded().scripts.last { "handleMorningAlarmTrigger" in it }
    return org.json.JSONObject(js.substringAfter("window.handleMorningAlarmTrigger(").substringBeforeLast("); }"))
}
