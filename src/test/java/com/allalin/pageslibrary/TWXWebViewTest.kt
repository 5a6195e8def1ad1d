/*
 * Drives TWXWebView inside a Robolectric-built HostActivity through the WebViewClient and
 * WebChromeClient taken from its shadow. It checks what reaches the host's callback, the
 * listeners, the parent view, the debug text and the analytics table. Work that the view posts to
 * the main looper runs only at idle(), which is why some checks come after it. Each test builds a
 * new Activity and so a new database, which tearDown closes.
 */
package com.allalin.pageslibrary

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.Message
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.waitFor
import com.allalin.example.HostActivity
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.webview.TWXWebView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TWXWebViewTest {

    /**
     * setup() runs create, start and resume, so onCreate has already built the view and written
     * session-start.
     */
    private val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.webView
    /**
     * These are the clients that TWXWebView installed on itself; calling them stands in for the
     * engine.
     */
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient
    private val calls = ArrayList<String>()
    /**
     * Records each callback as a string, so a test can compare order and arguments in one list;
     * the last two return the result of add, which is true.
     */
    private val callback = object : TWXWebView.TWXCallbackWebViewImpl() {
        override fun onStartLoading() { calls.add("start") }
        override fun onFinishedLoading() { calls.add("finish") }
        override fun onError(error: String) { calls.add("error: $error") }
        override fun onReceivedTitle(title: String) { calls.add("title: $title") }
        override fun onCreateWindow(view: WebView, resultMsg: Message) = calls.add("window")
        override fun shouldOverrideUrlLoading(view: WebView, url: String) = calls.add("override: $url")
    }

    @After
    fun tearDown() {
        activity.database.close()
    }

    /**
     * Runs every task posted to the main looper, such as the listener calls that the view defers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Downtime is 0 and times are in ms; y is fixed at 100, so only the time and x vary between
     * touches.
     */
    private fun touch(action: Int, time: Long, x: Float) = MotionEvent.obtain(0, time, action, x, 100f, 0)

    /**
     * The event names of the host's analytics rows, in insert order.
     */
    private fun events() = activity.database.readableDatabase.rawQuery("SELECT event FROM analytics ORDER BY id", null)
        .use { cursor -> List(cursor.count) { cursor.moveToNext(); cursor.getString(0) } }

    @Test
    fun embedsWithSettingsInterfaceAndClientsOnlyInAGeoPermissionListener() {
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("App") is TWXWebView.WebViewJavaScriptInterface)
        assertTrue(chrome is TWXWebView.TWXWebChromeClient)
        // An Application context is not a TWXGeoPermissionListener, and the constructor throws for
        // it.
        assertThrows(RuntimeException::class.java) {
            TWXWebView(RuntimeEnvironment.getApplication(), TWXCallbackAnalyticEvent {})
        }
    }

    @Test
    fun pageLoadingReachesTheListenerOfItsUrlAndTheCallback() {
        webView.webViewCallback = callback
        var loaded = 0
        // The listener is tied to the url it was loaded with. onPageFinished for another url does
        // not call it, and a second finish for the same url does not call it again.
        webView.loadUrl("https://pages.test/a", object : TWXWebView.WebviewListener() {
            override fun onPageLoaded() { loaded++ }
        })
        client.onPageStarted(webView, "https://pages.test/a", null)
        client.onPageFinished(webView, "https://pages.test/b")
        assertEquals(0, loaded)
        client.onPageFinished(webView, "https://pages.test/a")
        client.onPageFinished(webView, "https://pages.test/a")
        assertEquals(1, loaded)
        chrome.onReceivedTitle(webView, "Title")
        client.onReceivedError(webView, request("https://pages.test/a"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain()))
        idle()
        @Suppress("DEPRECATION")
        val certificate = SslCertificate("pages.test", "issuer", "2020-01-01", "2021-01-01")
        client.onReceivedSslError(webView, SslErrorHandler(), SslError(SslError.SSL_EXPIRED, certificate, "https://pages.test/a"))
        // The lists are compared sorted because some calls may reach the callback only after
        // idle(). The SSL error becomes a message that ends with the primary error code in
        // parentheses.
        assertEquals(
            listOf("start", "finish", "finish", "finish", "title: Title", "error: net::ERR_NAME_NOT_RESOLVED", "window",
                "error: The certificate has expired. (${SslError.SSL_EXPIRED})").sorted(),
            calls.sorted()
        )
    }

    @Test
    fun customVarsUrlsReachTheListenerAndOtherUrlsTheCallbackWithoutNoBreakSpaces() {
        webView.webViewCallback = callback
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        // With no listener set yet, the url is still consumed, and nothing is recorded for a=0.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://pages.test/tp-set-custom-vars?a=0")))
        idle()
        webView.twxWebViewListener = object : TWXWebViewListener {
            override fun onSetCustomVars(url: String) { calls.add("set: $url") }
            override fun onGetCustomVars(view: WebView, url: String) { calls.add("get: $url") }
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://pages.test/tp-set-custom-vars?a=1")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://pages.test/tp-set-custom-vars?a=1")))
        idle()
        assertEquals(2, shadowOf(webView).reloadInvocations)
        client.shouldOverrideUrlLoading(webView, request("https://pages.test/tp-set-custom-vars?a=2"))
        client.shouldOverrideUrlLoading(webView, request("https://pages.test/tp-get-custom-vars"))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://pages.test/a%C2%A0b")))
        idle()
        assertEquals(3, shadowOf(webView).reloadInvocations)
        // The callback entries come before the later listener entries because the callback is
        // called during shouldOverrideUrlLoading, while the listener calls for a=2 and the get url
        // wait for idle(). %C2%A0 is a no-break space, which is dropped from the url, and the get
        // url also reaches the callback.
        assertEquals(
            listOf(
                "set: https://pages.test/tp-set-custom-vars?a=1", "set: https://pages.test/tp-set-custom-vars?a=1",
                "override: https://pages.test/tp-get-custom-vars", "override: https://pages.test/ab",
                "set: https://pages.test/tp-set-custom-vars?a=2", "get: https://pages.test/tp-get-custom-vars"
            ),
            calls
        )
    }

    @Test
    fun aHoldOrAQuickSecondTouchStopsTheParentInterceptingAndScrollCanBeBlocked() {
        val parent = shadowOf(webView.parent as ViewGroup)
        // The finger moves only 5 px. At 100 ms after the down the parent may still intercept, and
        // by 400 ms the hold has claimed the gesture.
        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1000, 100f))
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1100, 105f))
        assertFalse(parent.disallowInterceptTouchEvent)
        webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1400, 105f))
        assertTrue(parent.disallowInterceptTouchEvent)

        webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 1500, 105f))
        (webView.parent as ViewGroup).requestDisallowInterceptTouchEvent(false)
        // This down comes 100 ms after the last up, so it counts as a quick second touch and
        // claims the gesture at once, with no hold.
        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1600, 400f))
        assertTrue(parent.disallowInterceptTouchEvent)

        webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 1700, 400f))
        (webView.parent as ViewGroup).requestDisallowInterceptTouchEvent(false)
        // With scrolling blocked, even a 400 ms hold is refused by both touch methods, and the
        // parent stays free to intercept.
        webView.isAllowScroll = false
        webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5000, 100f))
        assertFalse(webView.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 5400, 105f)))
        assertFalse(webView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 5400, 105f)))
        assertFalse(parent.disallowInterceptTouchEvent)
    }

    @Test
    fun consoleMessagesGoNewestFirstAndColouredByLevelIntoTheDebugText() {
        // The error comes first and the warning second; returning true marks the message as
        // handled.
        assertTrue(chrome.onConsoleMessage(ConsoleMessage("failed", "page.js", 1, ConsoleMessage.MessageLevel.ERROR)))
        chrome.onConsoleMessage(ConsoleMessage("careful", "page.js", 2, ConsoleMessage.MessageLevel.WARNING))

        val text = activity.findViewById<TextView>(R.id.txt_debug_info)!!.text as Spanned
        // Newest first: "careful" takes indices 0 to 6 and "failed" takes 7 to 12, so index 0 lies
        // in the warning's span and index 12 in the error's.
        assertEquals("carefulfailed", text.toString())
        assertEquals(Color.rgb(240, 230, 140), text.getSpans(0, 1, ForegroundColorSpan::class.java).single().foregroundColor)
        assertEquals(Color.RED, text.getSpans(12, 13, ForegroundColorSpan::class.java).single().foregroundColor)
    }

    @Test
    fun theGeolocationPromptReachesTheHostActivity() {
        var answer = ""
        // The prompt is passed to the host Activity, whose answer comes back with allow set to
        // true.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.test") { origin, allow, _ -> answer = "$origin $allow" }
        assertEquals("https://maps.test true", answer)
    }

    @Test
    fun aDownloadOpensTheUrlOrToastsWhenNothingCanAndUnloadsEitherWay() {
        // The pdf url resolves to a viewer, so an ACTION_VIEW intent for the url is started.
        webView.onDownloadStart("https://files.test/a.pdf", "agent", "attachment", "application/pdf", 10)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("${Intent.ACTION_VIEW} https://files.test/a.pdf", "${intent.action} ${intent.data}")
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)

        // A real url is loaded first, so the about:blank checked below must come from the second
        // download.
        webView.loadUrl("https://pages.test/a")
        // From here startActivity fails when no activity can handle the intent, so the unknown
        // type falls back to a toast.
        shadowOf(activity.application).checkActivities(true)
        webView.onDownloadStart("https://files.test/b.xyz", "agent", "attachment", "application/x-unknown", 10)
        assertEquals(activity.getString(R.string.error_download_not_available), ShadowToast.getTextOfLatestToast())
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun fullScreenVideoReachesTheCustomViewListenerAndUsesTheProgressBar() {
        val seen = ArrayList<View>()
        webView.customViewListener = object : TWXWebView.CustomViewListener {
            override fun onShowCustomView(view: View, callback: android.webkit.WebChromeClient.CustomViewCallback, webView: WebView) {
                seen.add(view)
            }
            override fun onHideCustomView(webView: WebView) { seen.add(webView) }
        }
        val video = View(activity)
        chrome.onShowCustomView(video) {}
        chrome.onHideCustomView()
        assertEquals(listOf(video, webView), seen)

        webView.progressBar = ProgressBar(activity)
        // The chrome client returns the view's progressBar as the video loading view, the very
        // same instance.
        assertSame(webView.progressBar, chrome.videoLoadingProgressView)
    }

    /** The README's example end to end: the first play is recorded, and on stop the session is dispatched. */
    @Test
    fun anAutoplayPageGetsTheMovieScriptWhoseFirstPlayTheHostRecordsAndDispatches() {
        val server = MockWebServer()
        server.enqueue(MockResponse())
        // The analytics.url system property can point the upload at a real endpoint; otherwise the
        // local server receives it.
        TWXReaderSettings.analyticsUrl = System.getProperty("analytics.url") ?: server.url("/analytics").toString()
        // For this page url, onPageFinished loads a javascript: url that calls
        // App.sendMovieAnalytics().
        client.onPageFinished(webView, "https://pages.test/movie?autoplay=0")
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:"))
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("App.sendMovieAnalytics();"))

        val app = shadowOf(webView).getJavascriptInterface("App") as TWXWebView.WebViewJavaScriptInterface
        app.sendMovieAnalytics()
        // The second call records nothing: only the first play reaches the host's lambda.
        app.sendMovieAnalytics()
        assertEquals(listOf("session-start", "view-movie"), events())

        // Stopping runs onStop, which calls sessionEnd and then dispatch. Once the upload is
        // answered, every row is deleted, session-end included.
        controller.pause().stop()
        waitFor { events().isEmpty() }
        server.shutdown()
    }
}
