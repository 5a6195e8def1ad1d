/*
 * A WebView subclass that tells parent views to stop intercepting touches once a finger is held
 * still long enough, or when taps come quickly after such a hold, so the page can take the
 * gesture. Its WebViewClient and chrome client pass page start, finish, errors, titles, new
 * windows and full-screen views on to an optional TWXCallbackWebView and other listeners, posting
 * most calls on the main dispatcher. loadUrl with a WebviewListener queues a one-shot listener
 * that onPageFinished fires when the finished URL matches. A JavaScript bridge named "App" reports
 * the first video play, and downloads are handed to an external viewer. Construction fails unless
 * the context implements TWXGeoPermissionListener.
 */
package com.allalin.pageslibrary.views.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.floor

/**
 * Use the method onInterceptTouchEvent to return true or false to decide if you want to allow scrolling
**/


class TWXWebView : WebView, DownloadListener {

    /**
     * Position of the last ACTION_DOWN, in view coordinates; onTouchEvent uses it as the centre of
     * the hold box and onDraw as the centre of the debug square.
     */
    private var startX = 0f
    private var startY = 0f
    /**
     * Event time of the last DOWN, UP or CANCEL; null until the first such event, which turns off
     * both timing checks.
     */
    private var startTime: Long? = null
    private var allowInteraction = false
    /**
     * When true, onDraw paints the hold box so the touch logic can be seen on screen.
     */
    var isDrawMode = false
    /**
     * True once the current gesture has asked the parents to stop intercepting; UP or CANCEL
     * resets it.
     */
    private var isRequestDisallow = false
    /**
     * Last tp-set-custom-vars URL that caused a reload, so the same URL does not reload the page
     * again.
     */
    var previousCustomUrl: String? = null

    /**
     * Shown by the chrome client while a video is loading; if null, the platform default is used.
     */
    var progressBar: View? = null

    /** The time between touches, for example a scroll event **/
    var timeBetween = 500

    /** The time we hold the same position **/
    var timeOverArea = 250

    var isAllowScroll = true
    /**
     * Whether the previous gesture ended with interception disallowed; this is what lets a quick
     * next tap take over at once.
     */
    private var wasRequestDisallow = isRequestDisallow
    /**
     * Half the side of the hold box in pixels, set by each constructor to 90 dp: at density 2.0
     * that is 180 px, so a 360 px square.
     */
    var touchArea = 0
    var webViewCallback: TWXCallbackWebView? = null
    /**
     * One-shot listeners waiting for their URL to finish loading; filled by loadUrl(url, listener)
     * and drained in onPageFinished.
     */
    val pageListeners = ArrayList<WebviewListener>()
    var twxWebViewListener: TWXWebViewListener? = null

    /**
     * Handed to the JavaScript bridge in init, so it must be set before init runs, as the second
     * constructor does.
     */
    private var onViewMovieAnalyticEvent: TWXCallbackAnalyticEvent? = null


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        touchArea = floor(90 * context.resources.displayMetrics.density).toInt()
        this.init()
        this.twxWebViewListener = twxWebViewListener
    }

    constructor(
        context: Context,
        onViewMovieAnalyticEventListener: TWXCallbackAnalyticEvent
    ) : super(context, null) {
        this.onViewMovieAnalyticEvent = onViewMovieAnalyticEventListener
        touchArea = floor(90 * context.resources.displayMetrics.density).toInt()
        init()
    }

    constructor(context: Context, twxWebViewListener: TWXWebViewListener) : super(context, null) {
        touchArea = floor(90 * context.resources.displayMetrics.density).toInt()
        this.init()
        this.twxWebViewListener = twxWebViewListener
    }


    /**
     * With draw mode on, paints a half-transparent square of side 2 × touchArea around the last
     * DOWN: green while interception is disallowed, red otherwise.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (this.isDrawMode) {
            val paint = Paint()
            if (this.isRequestDisallow) {
                paint.color = Color.argb(125, 0, 255, 0)
            } else {
                paint.color = Color.argb(125, 255, 0, 0)
            }
            val rect = Rect(
                startX.toInt() - touchArea,
                startY.toInt() - touchArea,
                startX.toInt() + touchArea,
                startY.toInt() + touchArea
            )
            canvas.drawRect(rect, paint)
        }
    }


    /**
     * True when value lies within range of pos. With pos 100 and range 90, any value from 10 to
     * 190 passes.
     */
    private fun isBetween(value: Float, pos: Float, range: Float): Boolean {
        return (abs(value) <= abs(pos) + range && value >= abs(pos) - range)
    }


    /** This method is called when a touch event happens on this view or any of the children views **/
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // If the interaction is allowed we just passthrough the touch event to this view.
        return if (allowInteraction) {
            // Passing through keeps the normal WebView interception.
            super.onInterceptTouchEvent(ev)
        } else if (ev.action == MotionEvent.ACTION_MOVE && !this.isAllowScroll) {
            // With scrolling off, move events are not intercepted here, so the gesture is left to
            // the child views.
            false
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }


    /**
     * Decides when to call TWXViewHelper.requestDissalowViews, which by its name and use stops
     * parents from taking the gesture. There are two triggers: a DOWN soon after a gesture that
     * already disallowed, and a hold inside the box around the DOWN point.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (allowInteraction) {
            if (event.action == MotionEvent.ACTION_DOWN)
                // With interaction allowed, every gesture is claimed at its first touch.
                TWXViewHelper.requestDissalowViews(this, true)
        } else {
            when {
                event.action == MotionEvent.ACTION_DOWN -> {
                    // Save the starttime and position
                    startX = event.x
                    // A DOWN less than timeBetween ms after the last UP, where that gesture had
                    // disallowed, disallows at once. For example, UP at t=2000 and DOWN at t=2300
                    // is within 500 ms, so a quick follow-up swipe keeps the page in control.
                    startY = event.y
                    if (startTime != null && event.eventTime - startTime!! < timeBetween && wasRequestDisallow) {
                        // We are scrolling you fast
                        TWXViewHelper.requestDissalowViews(this, true)
                        this.isRequestDisallow = true
                    }
                    startTime = event.eventTime
                }

                // If we stop listening to an action we reset everything
                event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL -> {
                    // The outcome of this gesture is saved for the quick-tap check on the next
                    // DOWN, then cleared.
                    this.wasRequestDisallow = isRequestDisallow
                    isRequestDisallow = false
                    startTime = event.eventTime
                }

                else -> if (event.action == MotionEvent.ACTION_MOVE && !this.isAllowScroll)
                    // Returning before super and before the hold check means the WebView never
                    // sees move events while scrolling is off.
                    return false
            }
            // Hold check: DOWN at t=1000 and a MOVE at t=1300 still inside the box gives 300 >
            // 250, so interception is disallowed. It runs only once per gesture because
            // isRequestDisallow is then set.
            if (startTime != null && event.eventTime - startTime!! > timeOverArea && !isRequestDisallow &&
                isBetween(event.x, startX, touchArea.toFloat()) &&
                isBetween(event.y, startY, touchArea.toFloat())
            ) {
                // We wait for the timeOver and see if we are still within the rectangle
                TWXViewHelper.requestDissalowViews(this, true)
                this.isRequestDisallow = true
            }
        }
        return super.onTouchEvent(event)
    }


    /**
     * The URL is stored on the listener before it is queued, because onPageFinished matches by
     * exact string. A redirected or rewritten final URL leaves the listener queued.
     */
    fun loadUrl(url: String, listener: WebviewListener) {
        listener.url = url
        pageListeners.add(listener)
        super.loadUrl(url)
    }


    /**
     * Uses the plain loadUrl, so no page listener is added for the blank page.
     */
    fun unloadWebview() {
        loadUrl("about:blank")
    }


    private fun init() {
        // TWXWebChromeClient later casts the context to this interface for geolocation prompts.
        if (context !is TWXGeoPermissionListener) {
            throw RuntimeException("Activity should implement the GeoLocationListener")
        }

        this.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Posted on the main dispatcher, so the callback runs after this method has
                // returned.
                CoroutineScope(Dispatchers.Main).launch {
                    webViewCallback?.onStartLoading()
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Stored in a companion field shared by every instance, so the last page to finish
                // in any TWXWebView sets it.
                WebViewJavaScriptInterface.titleName = view.title

                // For URLs with autoplay=0, a script makes the first video's 'playing' event call
                // App.sendMovieAnalytics, the bridge added at the end of init.
                if (url.contains("autoplay=0")) view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].addEventListener('playing', function () {\n" + "  App.sendMovieAnalytics();\n" + "}); })()")

                super.onPageFinished(view, url)

                // Let's check if we have any listeners waiting
                run {
                    // Walks backwards so that removing an entry does not skip the next one; every
                    // listener queued for this URL fires once and is removed before it is called.
                    var i = this@TWXWebView.pageListeners.size
                    while (--i >= 0) {
                        val listener = this@TWXWebView.pageListeners[i]
                        if (listener.url == url) {
                            this@TWXWebView.pageListeners.remove(listener)
                            listener.onPageLoaded()
                        }
                    }
                }

                CoroutineScope(Dispatchers.Main).launch {
                    webViewCallback?.onFinishedLoading()
                }
            }

            override fun onReceivedError(
                webView: WebView, request: WebResourceRequest, error: WebResourceError
            ) {
                super.onReceivedError(webView, request, error)
                CoroutineScope(Dispatchers.Main).launch {
                    webViewCallback?.onError(error.description.toString())
                }
            }

            override fun onReceivedSslError(
                webView: WebView, sslErrorHandler: SslErrorHandler, sslError: SslError
            ) {
                // Default text, used when the primary error is not one of the four handled cases.
                var errorString = "SSL Certificate error."

                when (sslError.primaryError) {
                    SslError.SSL_UNTRUSTED -> errorString = "The certificate authority is not trusted."
                    SslError.SSL_EXPIRED -> errorString = "The certificate has expired."
                    SslError.SSL_IDMISMATCH -> errorString = "The certificate Hostname mismatch."
                    SslError.SSL_NOTYETVALID -> errorString = "The certificate is not yet valid."
                }

                // The numeric primary error is added after the text, for example "The certificate
                // has expired. (1)".
                this@TWXWebView.webViewCallback?.onError("$errorString (${sslError.primaryError})")
                // The base implementation cancels the load, so the page does not go on after the
                // error is reported.
                super.onReceivedSslError(webView, sslErrorHandler, sslError)
            }


            override fun shouldOverrideUrlLoading(
                view: WebView, request: WebResourceRequest
            ): Boolean {
                // Returning true consumes these URLs, so the WebView never navigates to them. The
                // page reloads only when the URL differs from the last one, while the listener is
                // told every time.
                if (request.url.toString().contains("tp-set-custom-vars")) {
                    CoroutineScope(Dispatchers.Main).launch {
                        if (previousCustomUrl != request.url.toString()) {
                            view.reload()
                            previousCustomUrl = request.url.toString()
                        }
                        twxWebViewListener?.onSetCustomVars(request.url.toString())
                    }
                    return true
                }

                // No return here, so after notifying the listener this URL still goes on to the
                // general callback below.
                if (request.url.toString().contains("tp-get-custom-vars")) {
                    CoroutineScope(Dispatchers.Main).launch {
                        twxWebViewListener?.onGetCustomVars(view, request.url.toString())
                    }
                }

                // The encoded non-breaking space "%C2%A0" is removed before the callback sees the
                // URL; with no callback, false lets the WebView load it itself.
                return this@TWXWebView.webViewCallback?.shouldOverrideUrlLoading(view,
                    request.url.toString().replace("%C2%A0", "")) ?: false
            }
        }

        settings.apply {
            allowContentAccess = true
            allowFileAccess = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            javaScriptEnabled = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            loadWithOverviewMode = true
            saveFormData = true
            useWideViewPort = true
            allowUniversalAccessFromFileURLs = false
            databaseEnabled = true
            setSupportMultipleWindows(true)
            setGeolocationEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
        }

        this.isFocusable = true
        this.isFocusableInTouchMode = true
        this.requestFocus(FOCUS_DOWN)

        // Remote debugging of page content is on only when the app is built debuggable.
        setWebContentsDebuggingEnabled(0 != context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        this.webChromeClient = TWXWebChromeClient(this)
        this.setDownloadListener(this)
        // The name "App" must match the object used by the script injected in onPageFinished.
        this.addJavascriptInterface(
            WebViewJavaScriptInterface(this@TWXWebView.onViewMovieAnalyticEvent), "App"
        )
    }


    /**
     * Told when the page enters or leaves full screen, for example a video, so the host can show
     * or remove the view.
     */
    var customViewListener: CustomViewListener? = null

    interface CustomViewListener {
        fun onShowCustomView(
            view: View, callback: WebChromeClient.CustomViewCallback, webView: WebView
        )

        fun onHideCustomView(webView: WebView)
    }


    /**
     * The webView it is given is passed back to CustomViewListener, so the host knows which view
     * the full-screen content belongs to.
     */
    inner class TWXWebChromeClient(private val webView: WebView) : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
            origin: String, callback: GeolocationPermissions.Callback
        ) {
            // Passes the origin and callback on to the host activity, which must call the callback
            // to grant or refuse access.
            if (context is TWXGeoPermissionListener) {
                (context as TWXGeoPermissionListener).geoPermissionListener(origin, callback)
            }
        }

        /**
         * Puts each console line, coloured by level, in front of the text already in the
         * activity's txt_debug_info view, so the newest message is on top. It assumes the context
         * is an Activity.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            val consoleTextView = (context as Activity).findViewById<TextView>(R.id.txt_debug_info)
            var messageColor = Color.BLACK
            when (consoleMessage.messageLevel()) {
                ConsoleMessage.MessageLevel.WARNING -> {
                    messageColor = Color.rgb(240, 230, 140)
                }

                ConsoleMessage.MessageLevel.ERROR -> {
                    messageColor = Color.RED
                }
                else -> {}
            }
            consoleTextView?.let {
                if (consoleTextView.text != null) {
                    val mutableText = SpannableStringBuilder()
                    val leftString = SpannableString(consoleMessage.message())
                    leftString.setSpan(ForegroundColorSpan(messageColor), 0, leftString.length, 0)
                    mutableText.append(leftString)
                    mutableText.append(consoleTextView.text)
                    consoleTextView.setText(mutableText, TextView.BufferType.SPANNABLE)
                } else {
                    val mutableText = SpannableStringBuilder()
                    val leftString = SpannableString(consoleMessage.message())
                    leftString.setSpan(ForegroundColorSpan(messageColor), 0, leftString.length, 0)
                    mutableText.append(leftString)
                    consoleTextView.setText(mutableText, TextView.BufferType.SPANNABLE)
                }
            }
            // Returning false when there is no debug view leaves the message to the default
            // console handling.
            return consoleTextView != null
        }

        override fun onCreateWindow(
            view: WebView, dialog: Boolean, userGesture: Boolean, resultMsg: Message
        ): Boolean {
            // With no callback, false tells the WebView that no new window was created.
            return this@TWXWebView.webViewCallback?.onCreateWindow(view, resultMsg) ?: false
        }


        override fun getVideoLoadingProgressView(): View? {
            return progressBar ?: super.getVideoLoadingProgressView()
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            // Like the page events, the title goes to the callback on the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                webViewCallback?.onReceivedTitle(title)
            }
        }

        override fun onShowCustomView(
            view: View, callback: CustomViewCallback
        ) {
            super.onShowCustomView(view, callback)
            customViewListener?.onShowCustomView(view, callback, webView)
        }

        override fun onHideCustomView() {
            super.onHideCustomView()
            customViewListener?.onHideCustomView(webView)
        }
    }


    /**
     * No-op defaults so that a caller overrides only the events it needs; shouldOverrideUrlLoading
     * and onCreateWindow return false, leaving the WebView's own behaviour.
     */
    open class TWXCallbackWebViewImpl : TWXCallbackWebView {
        override fun onStartLoading() {}
        override fun onFinishedLoading() {}
        override fun onError(error: String) {}
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }

        override fun onCreateWindow(
            view: WebView, resultMsg: Message
        ): Boolean {
            return false
        }

        override fun onCloseWindow() {}
        override fun onReceivedTitle(title: String) {}
    }


    interface TWXCallbackWebView {
        fun onStartLoading()
        fun onFinishedLoading()
        fun onError(error: String)
        fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
        fun onCreateWindow(view: WebView, resultMsg: Message): Boolean
        fun onCloseWindow()
        fun onReceivedTitle(title: String)
    }


    class WebViewJavaScriptInterface(
        private var onViewMovieAnalyticEvent: TWXCallbackAnalyticEvent?
    ) {

        /**
         * Makes the analytic event fire only once for each interface instance, and init creates
         * one instance per view.
         */
        private var hasPlayed = false

        @JavascriptInterface
        fun sendMovieAnalytics() {
            if (!hasPlayed) {
                hasPlayed = true
                onViewMovieAnalyticEvent?.onAnalyticEvent()
            }
        }

        companion object {
            /**
             * Shared by all instances and written in onPageFinished.
             */
            var titleName: String? = null
        }
    }


    /**
     * One-shot page-load callback. Its url is set by loadUrl, and it stays an empty string for a
     * listener that was never queued.
     */
    abstract class WebviewListener {
        var url = ""
        abstract fun onPageLoaded()
    }


    /**
     * Hands the download URL to any app that can show it. If none can, such as when no activity
     * handles the intent, a toast is shown instead. In both cases the page is blanked.
     */
    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            context.startActivity(intent)
            this.unloadWebview()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error_download_not_available, Toast.LENGTH_LONG).show()
            this.unloadWebview()
        }
    }


    /** The activity which is using the webview should implement this interface. */
    interface TWXGeoPermissionListener {
        fun geoPermissionListener(origin: String?, callback: GeolocationPermissions.Callback?)
    }
}
