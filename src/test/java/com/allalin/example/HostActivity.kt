/*
 * A minimal host that opens the analytics database and records a session around the Activity's
 * visible life. It embeds a TWXWebView whose first movie play is logged as view-movie. The
 * Activity itself is the geolocation listener that TWXWebView requires.
 */
package com.allalin.example

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup.LayoutParams
import android.webkit.GeolocationPermissions
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.util.analytics.providers.TWXPlatformNewAnalyticsProvider
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.views.webview.TWXWebView

/** The README's example: a host Activity that shows TWXWebView and records its analytics. */
class HostActivity : Activity(), TWXWebView.TWXGeoPermissionListener {

    private val project = TWXProject()
    private val collection = TWXCollection("collection-1", "Collection")
    private val contentItem = TWXContentItem("item-1", "Article", "article")
    lateinit var database: TWXDatabase
    lateinit var analytics: TWXPlatformNewAnalyticsProvider
    lateinit var webView: TWXWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.twx_debug_info)
        database = TWXDatabase(this)
        analytics = TWXPlatformNewAnalyticsProvider(database)
        // setContext comes before sessionStart so that the session-start row already carries the
        // device fields.
        analytics.setContext(this)
        analytics.sessionStart(project)
        // The lambda is the TWXCallbackAnalyticEvent, and this Activity is passed as both context
        // and geolocation listener.
        webView = TWXWebView(this) {
            analytics.viewMovie(project, collection, contentItem, 1, "movie", "webview")
        }
        addContentView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onStop() {
        // sessionEnd runs before dispatch so that the session-end row joins the batch that
        // dispatch claims.
        analytics.sessionEnd()
        analytics.dispatch()
        super.onStop()
    }

    override fun geoPermissionListener(origin: String?, callback: GeolocationPermissions.Callback?) {
        callback?.invoke(origin, true, false)
    }
}
