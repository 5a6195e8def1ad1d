/*
 * Records analytics events as JSON rows through the database's analytics DAO and later uploads the
 * pending rows in one gzipped batch. Each public event method stores the project it was given,
 * builds the shared payload with createPayloadBundle, adds its own keys and passes the Bundle to
 * logEvent, which turns it into JSON and inserts it. createPayloadBundle reads the Context field,
 * so setContext has to run before events are logged or the shared fields are missing. dispatch
 * stamps rows with a fresh session id, reads them back grouped by event key, adds sort_order,
 * joins them one object per line, compresses and posts them. On any response the rows for that
 * session id are deleted; on failure that id is passed to clearSessionId, with both steps retried
 * while the database is locked.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import android.os.Bundle
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXAnalytics
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.categories.TWXUUID
import java.util.ArrayList
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no queue of its own: every event goes straight to the database, and the object keeps only
 * the Context, the last project and the last payload between calls.
 */
class TWXPlatformNewAnalyticsProvider(private val database: TWXDatabase) : TWXNewAnalyticsProvider {

    /**
     * Stays null until setContext runs; while null, the `context!!` in createPayloadBundle throws
     * inside its catch-all, so every event is stored without the shared device and app fields.
     */
    private var context: Context? = null
    /**
     * Overwritten by every event method that takes a project, and read back only by sessionEnd,
     * which has no project parameter.
     */
    private var project: TWXProject? = null
    private var lastViewBundle: Bundle? = null

    private fun logEvent(event: String, bundle: Bundle) {
        synchronized(this) {
            lastViewBundle = bundle
        }

        // Copies the Bundle key by key; a value that JSONObject rejects is logged and left out
        // while the other keys still go in.
        val json = JSONObject()
        for (key in bundle.keySet()) {
            try {
                json.put(key, bundle.get(key))
            } catch (ex: JSONException) {
                TWXLogger.info("TWXANALYTICS LOG EVENT ERROR", ex)
            }
        }

        // The row stores the payload as a JSON string beside the event name, and the insert runs
        // synchronously on the caller's thread.
        try {
            val analytics = TWXAnalytics()
            analytics.json = json.toString()
            analytics.event = event
            database.analytics()!!.insert(analytics)
        } catch (ex: SQLiteDatabaseLockedException) {
            // A locked database drops the event
        }
    }

    /**
     * Sends everything matched by this call's session id in one request; rows logged after the id
     * is stamped are not part of this batch.
     */
    override fun dispatch() {
        // Only SQLiteDatabaseLockedException is caught at this level, so a locked database while
        // stamping or reading ends the dispatch silently and leaves the rows for a later call.
        try {

            // A new id for every dispatch; both callbacks capture it, so deleting or clearing
            // affects only the rows tied to this batch.
            val sessionId = TWXUUID.UUIDString()
            database.analytics()!!.updateSessionId(sessionId)

            val events = database.analytics()!!.eventKeys

            // When no row carries the new id there is nothing to upload, and the method returns
            // before any network call.
            if (database.analytics()!!.getCountForSessionID(sessionId) == 0) {
                return
            }

            val eventData = ArrayList<String>()
            // Any exception in the loop, including a null events list, stops collection; the rows
            // already added to eventData are still joined and sent.
            try {
                events!!.forEach { event ->
                    val analyticsEvents = database.analytics()!!.getAnalyticsByEvent(event, sessionId)!!

                    // Rows whose json is null are skipped and never sent in this batch.
                    val allowed = analyticsEvents.filter { it?.json != null }

                    allowed.forEach { analytics ->

                        val jsonObject = JSONObject(analytics!!.json.toString())
                        // Rows come back grouped by event key, so the row id is attached to
                        // restore insertion order: ids 5 (search), 6 (session-start), 7 (search)
                        // arrive as 5, 7, 6 if search is read first, and sort_order lets the
                        // receiver put them back as 5, 6, 7.
                        jsonObject.put("sort_order", analytics.id)

                        // Changes only the in-memory entity; no DAO update follows, so the stored
                        // row keeps its json without sort_order.
                        analytics.json = jsonObject.toString()

                        eventData.add(analytics.json!!)
                    }
                }
            } catch (ex: Exception) {
                // ignore
            }

            // Newline-delimited JSON with one object per line: two rows become `{...}` newline
            // `{...}` and no trailing newline.
            val converted = eventData.joinToString("\n")

            TWXLogger.info("[TwixlAnalytics] Twixl: Dispatching Analytics: ${eventData.size} events ($sessionId)")

            // The gzipped form of the joined text is what newAnalyticsCall receives as the upload
            // body.
            val compressed = TWXNewAnalyticsService.compressStringToGzip(converted)

            // context is passed through as it stands and may still be null if setContext was never
            // called.
            AnalyticsCalls.newAnalyticsCall(context, compressed, object : TWXRetroCallback<Any?>() {

                // Bounds the locked-database retry loops in both callbacks below.
                val MAX_RETRY_DB_LOCKED = 3

                // The response code is not checked, so any response that reaches onResponse
                // deletes the session's rows.
                override fun onResponse(code: Int, objectT: Any?) {
                    // Retry while the database is locked
                    CoroutineScope(Dispatchers.IO).launch {
                        // Trace with the database locked every time: attempts fail with trycount
                        // going 1, 2, 3, 4, each followed by a one-second delay; the error is
                        // logged at 3 and at 4, and the loop stops once trycount reaches 4, so
                        // there are four attempts in total.
                        var trycount = 0
                        var finished = false
                        do {
                            try {
                                // Only a locked database is retried; any other exception ends the
                                // coroutine with the rows still in place.
                                database.analytics()!!.deleteBySessionId(sessionId)
                                finished = true
                            } catch (e: SQLiteDatabaseLockedException) {
                                trycount++
                                delay(1000)
                                if (trycount >= MAX_RETRY_DB_LOCKED) {
                                    TWXLogger.error("[TwixlAnalytics] Dispatch Error: ${e.message} ($sessionId)")
                                }
                            }
                        } while (trycount <= MAX_RETRY_DB_LOCKED && !finished)
                    }
                }

                // On failure the rows are kept rather than deleted, and this session id is handed
                // to clearSessionId with the same retry loop and the same four-attempt limit.
                override fun onFailure(t: Throwable?) {
                    TWXLogger.error("[TwixlAnalytics] Dispatch Error: ${t!!.message} ($sessionId)")

                    // Retry while the database is locked
                    CoroutineScope(Dispatchers.IO).launch {
                        var trycount = 0
                        var finished = false
                        do {
                            try {
                                database.analytics()!!.clearSessionId(sessionId)
                                finished = true
                            } catch (e: SQLiteDatabaseLockedException) {
                                trycount++
                                delay(1000)
                                if (trycount >= MAX_RETRY_DB_LOCKED) {
                                    TWXLogger.error("[TwixlAnalytics] Dispatch Error: ${e.message} ($sessionId)")
                                }
                            }
                        } while (trycount <= MAX_RETRY_DB_LOCKED && !finished)
                    }
                }
            })
        } catch (e: SQLiteDatabaseLockedException) {
        }
    }

    /**
     * Has to be called before the event methods so that createPayloadBundle can read device and
     * app details.
     */
    override fun setContext(context: Context?) {
        this.context = context
    }

    /**
     * The project is stored even when it is null; the `!!` then throws, the NullPointerException
     * is swallowed and no session-start row is written.
     */
    override fun sessionStart(project: TWXProject?) {
        this.project = project
        try {
            // The same string is both the stored event name and the payload's event_type, so the
            // two literals in each method must match.
            logEvent("session-start", createPayloadBundle("session-start", project!!.entitlementToken))
        } catch (ex: NullPointerException) {
        }
    }

    /**
     * Relies on the project from the most recent event method; if none has run yet, the
     * NullPointerException is swallowed and nothing is logged.
     */
    override fun sessionEnd() {
        try {
            val project = this.project!!
            logEvent("session-end", createPayloadBundle("session-end", project.entitlementToken))
        } catch (ex: NullPointerException) {
        }
    }

    override fun appInstall(project: TWXProject) {
        this.project = project
        logEvent("app-install", createPayloadBundle("app-install", project.entitlementToken))
    }

    override fun search(project: TWXProject, searchQuery: String) {
        this.project = project
        val bundle = createPayloadBundle("search", project.entitlementToken)
        // search_query is stored as given, including an empty query.
        bundle.putString("search_query", searchQuery)
        logEvent("search", bundle)
    }

    /**
     * Treats the collection as the owner; view_mode is passed through unchecked.
     */
    override fun viewCollection(project: TWXProject, collection: TWXCollection, viewMode: String) {
        this.project = project
        val bundle = createPayloadBundle("view-collection", project.entitlementToken)
        bundle.putString("owner_uuid", collection.id)
        bundle.putString("owner_name", collection.name)
        bundle.putString("owner_type", "collection")
        bundle.putString("view_mode", viewMode)

        logEvent("view-collection", bundle)
    }

    /**
     * Content-item events name the item as owner and its collection as parent; page is stored as
     * an Int and stays a number in the JSON.
     */
    override fun viewContentItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, source: String) {
        this.project = project
        val bundle = createPayloadBundle("view-content-item", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-content-item", bundle)
    }

    override fun viewPageLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, pagelink: String, source: String) {
        this.project = project
        val bundle = createPayloadBundle("view-page-link", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putString("analytics_name", pagelink)
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-page-link", bundle)
    }

    override fun viewWebLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, weblink: String, source: String) {
        this.project = project
        // The event name here is "view-weblink" without a hyphen between web and link, and it is
        // what the receiver sees under event_type.
        val bundle = createPayloadBundle("view-weblink", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putString("analytics_name", weblink)
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-weblink", bundle)
    }

    override fun viewMovie(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        val bundle = createPayloadBundle("view-movie", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putString("analytics_name", analyticsName)
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-movie", bundle)
    }

    override fun viewSound(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        val bundle = createPayloadBundle("view-sound", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putString("analytics_name", analyticsName)
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-sound", bundle)
    }

    override fun viewSlideshowSlide(
            project: TWXProject,
            collection: TWXCollection,
            contentItem: TWXContentItem,
            page: Int,
            analyticsName: String,
            source: String
    ) {
        this.project = project
        val bundle = createPayloadBundle("view-slideshow-slide", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putString("analytics_name", analyticsName)
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-slideshow-slide", bundle)
    }

    override fun viewImageSequence(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        val bundle = createPayloadBundle("view-image-sequence", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putString("analytics_name", analyticsName)
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-image-sequence", bundle)
    }

    override fun viewOverlayButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        // The stored event name, "view-web-overlay-button", differs from the method name.
        val bundle = createPayloadBundle("view-web-overlay-button", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putString("analytics_name", analyticsName)
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-web-overlay-button", bundle)
    }

    override fun viewScrollableContent(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        val bundle = createPayloadBundle("view-scrollable-content", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putString("analytics_name", analyticsName)
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-scrollable-content", bundle)
    }

    /**
     * Has no content item or page; the collection is the owner.
     */
    override fun viewPaywall(project: TWXProject, collection: TWXCollection, source: String) {
        this.project = project
        val bundle = createPayloadBundle("view-paywall", project.entitlementToken)
        bundle.putString("owner_uuid", collection.id)
        bundle.putString("owner_name", collection.name)
        bundle.putString("owner_type", "collection")
        bundle.putString("source", source)

        logEvent("view-paywall", bundle)
    }

    /**
     * source is nullable here; a null goes into the Bundle, and JSONObject.put drops the key when
     * its value is null, so the JSON then has no "source".
     */
    override fun viewButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String?) {
        this.project = project
        val bundle = createPayloadBundle("view-button", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        bundle.putString("analytics_name", analyticsName)
        bundle.putInt("page", page)
        bundle.putString("source", source)

        logEvent("view-button", bundle)
    }

    override fun entitlementLogin(project: TWXProject) {
        this.project = project
        logEvent("entitlement-login", createPayloadBundle("entitlement-login", project.entitlementToken))
    }

    override fun entitlementLogout(project: TWXProject) {
        this.project = project
        logEvent("entitlement-logout", createPayloadBundle("entitlement-logout", project.entitlementToken))
    }

    override fun notificationOpen(project: TWXProject, notificationId: String) {
        this.project = project
        val bundle = createPayloadBundle("notification-open", project.entitlementToken)
        // Only owner_uuid and owner_type are added; a notification has no owner_name.
        bundle.putString("owner_uuid", notificationId)
        bundle.putString("owner_type", "notification")
        logEvent("notification-open", bundle)
    }

    /**
     * owner_uuid is always the collection id, even when the owner is reported as the content item.
     */
    override fun purchaseItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?) {
        this.project = project
        val bundle = createPayloadBundle("purchase-item", project.entitlementToken)
        bundle.putString("owner_uuid", collection.id)
        // A null contentItem makes the safe-call comparison false, so the collection branch runs:
        // with a "PDF" item the owner becomes that item's name and type, and with a null item or
        // any other type it becomes the collection.
        if (contentItem?.contentType.equals("pdf", ignoreCase = true)) {
            bundle.putString("owner_name", contentItem?.name)
            bundle.putString("owner_type", "content-item")
        } else {
            bundle.putString("owner_name", collection.name)
            bundle.putString("owner_type", "collection")
        }
        logEvent("purchase-item", bundle)
    }

    override fun purchaseSubscription(
            project: TWXProject,
            collection: TWXCollection,
            contentItem: TWXContentItem?,
            productIdSubscriptionDuration: String
    ) {
        this.project = project
        // The owner is the subscription duration string itself, with no owner_uuid; the parent is
        // chosen by the same pdf test as in purchaseItem.
        val bundle = createPayloadBundle("purchase-subscription", project.entitlementToken)
        bundle.putString("owner_name", productIdSubscriptionDuration)
        bundle.putString("owner_type", "subscription-duration")
        bundle.putString("owner_parent_uuid", collection.id)
        if (contentItem?.contentType.equals("pdf", ignoreCase = true)) {
            bundle.putString("owner_parent_name", contentItem?.name)
            bundle.putString("owner_parent_type", "content-item")
        } else {
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
        }
        logEvent("purchase-subscription", bundle)
    }

    override fun purchaseRestore(project: TWXProject, source: String) {
        this.project = project
        val bundle = createPayloadBundle("purchase-restore", project.entitlementToken)
        // Adds only source to the shared payload; no collection or item is involved.
        bundle.putString("source", source)
        logEvent("purchase-restore", bundle)
    }

    override fun socialShare(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, shareMedium: String) {
        this.project = project
        val bundle = createPayloadBundle("social-share", project.entitlementToken)
        bundle.putString("owner_uuid", contentItem.id)
        bundle.putString("owner_name", contentItem.name)
        bundle.putString("owner_type", "content-item")
        bundle.putString("owner_parent_uuid", collection.id)
        bundle.putString("owner_parent_name", collection.name)
        bundle.putString("owner_parent_type", "collection")
        // share_medium is stored as given, next to the item as owner and its collection as parent.
        bundle.putString("share_medium", shareMedium)

        logEvent("social-share", bundle)
    }

    /**
     * Builds the fields every event shares; one catch-all guards the whole block, so a failure
     * keeps whatever keys were set before it and the event is still logged with that partial
     * Bundle.
     */
    private fun createPayloadBundle(eventType: String, entitlementToken: String?): Bundle {
        val bundle = Bundle()

        try {
            val context = context!!
            val uuidForDevice = TWXDeviceKit.getUUID(context)
            // Whole seconds since the epoch as a string: 12345678 ms becomes "12345".
            val time = (Date().time / 1000).toString()

            bundle.putString("time", time)
            bundle.putString("app_key", TWXReaderSettings.applicationId())
            bundle.putString("event_type", eventType)
            bundle.putString("device_uuid", uuidForDevice)
            bundle.putString("device_model", TWXDeviceKit.deviceModel(context))
            bundle.putString("device_type", TWXDeviceKit.twxDeviceType(context))
            bundle.putString("device_app_version", TWXReaderSettings.appVersion(context))
            bundle.putString("device_twixl_version", TWXReaderSettings.twixlVersion())
            bundle.putString("device_os_version", TWXReaderSettings.androidApiVersion())
            bundle.putInt("device_screen_width", TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context))
            bundle.putInt("device_screen_height", TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(context))

            // A null token leaves the key out instead of storing null.
            if (entitlementToken != null) {
                bundle.putString("entitlement_token", entitlementToken)
            }

            bundle.putString("orientation", TWXDeviceKit.deviceOrientation(context))
            bundle.putBoolean("is_internal", TWXDebugKit.isDebugMode())

            // A missing country code is stored as an empty string, so the "country" key is always
            // present once this point is reached.
            if (TWXReaderSettings.getCountryCode() == null) {
                bundle.putString("country", "")
            } else {
                bundle.putString("country", TWXReaderSettings.getCountryCode())
            }

            bundle.putBoolean("push_notifications_allowed", TWXDeviceKit.isNotificationEnabled(context))
            bundle.putString("ui_style", TWXDeviceKit.twixlUiStyle(context))
        } catch (ignored: Exception) {}

        return bundle
    }

    /**
     * Works like entitlementLogin: it stores the project and logs only the shared payload under
     * its event name.
     */
    override fun viewSettings(project: TWXProject) {
        this.project = project
        logEvent("view-settings", createPayloadBundle("view-settings", project.entitlementToken))
    }

}
