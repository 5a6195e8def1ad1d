/*
 * Tests the platform analytics provider end to end over a real SQLite file and a MockWebServer. It
 * checks which row each event method writes, which keys its JSON holds, and how dispatch claims,
 * uploads, deletes or restores rows. Each test gets a new instance, and so a new provider and an
 * empty table, while TWXReaderSettings is global and is set again in setUp. Uploads finish off the
 * test thread, so the tests poll with waitFor instead of checking at once.
 */
package com.allalin.articlelibrary

import android.database.DatabaseUtils
import android.os.Build
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.util.analytics.providers.TWXPlatformNewAnalyticsProvider
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Waits up to 10 s for work on another thread, such as the delete after an upload. */
internal fun waitFor(condition: () -> Boolean) {
    // The condition is checked before the clock, so one that is already true returns at once.
    // Otherwise it polls every 20 ms, and check throws IllegalStateException after 10 000 ms.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class TWXPlatformNewAnalyticsProviderTest {

    private val context = RuntimeEnvironment.getApplication()
    private val database = TWXDatabase(context)
    /**
     * The provider is bound to this test's database, so rows() and count() see exactly what it
     * writes.
     */
    private val provider = TWXPlatformNewAnalyticsProvider(database)
    private val server = MockWebServer()
    private val project = TWXProject("token-1")
    private val collection = TWXCollection("c1", "Collection")
    private val item = TWXContentItem("i1", "Item", "pdf")

    @Before
    fun setUp() {
        // Both values live in a global object, so they are set before every test;
        // aFailedDispatchKeepsTheRowsForTheNextOne changes the url during the test.
        TWXReaderSettings.appKey = "app-key"
        TWXReaderSettings.analyticsUrl = server.url("/analytics").toString()
    }

    @After
    fun tearDown() {
        server.shutdown()
        database.close()
    }

    /**
     * Ordering by id gives insert order, so index n is the n-th event call.
     */
    private fun rows(): List<Pair<String, JSONObject>> =
        database.readableDatabase.rawQuery("SELECT event, json FROM analytics ORDER BY id", null).use { cursor ->
            List(cursor.count) { cursor.moveToNext(); cursor.getString(0) to JSONObject(cursor.getString(1)) }
        }

    /**
     * A null selection counts every row; "session_id IS NULL" counts only the pending rows.
     */
    private fun count(selection: String? = null) = DatabaseUtils.queryNumEntries(database.readableDatabase, "analytics", selection)

    /**
     * An upload body is the gzip of newline-separated JSON objects, one line per event.
     */
    private fun uploaded(request: RecordedRequest): List<JSONObject> =
        GZIPInputStream(request.body.inputStream()).reader().readLines().map(::JSONObject)

    private fun keys(json: JSONObject) = json.keys().asSequence().toSet()

    @Test
    fun eachEventCallStoresItsEventNameAndTheBundleKeys() {
        // One call per event method, in the interface's order, so the expected names below line up
        // with the calls by index: 3 is viewContentItem and 13 is viewButton.
        provider.appInstall(project)
        provider.search(project, "alps")
        provider.viewCollection(project, collection, "grid")
        provider.viewContentItem(project, collection, item, 2, "library")
        provider.viewPageLink(project, collection, item, 2, "page-link", "page")
        provider.viewWebLink(project, collection, item, 2, "web-link", "page")
        provider.viewMovie(project, collection, item, 2, "movie", "page")
        provider.viewSound(project, collection, item, 2, "sound", "page")
        provider.viewSlideshowSlide(project, collection, item, 2, "slide", "page")
        provider.viewImageSequence(project, collection, item, 2, "sequence", "page")
        provider.viewOverlayButton(project, collection, item, 2, "overlay", "page")
        provider.viewScrollableContent(project, collection, item, 2, "scroll", "page")
        provider.viewPaywall(project, collection, "store")
        provider.viewButton(project, collection, item, 2, "button", null)
        provider.entitlementLogin(project)
        provider.entitlementLogout(project)
        provider.notificationOpen(project, "n1")
        provider.purchaseItem(project, collection, item)
        provider.purchaseSubscription(project, collection, null, "monthly")
        provider.purchaseRestore(project, "settings")
        provider.socialShare(project, collection, item, "mail")
        provider.viewSettings(project)

        val rows = rows()
        // Event names mostly hyphenate the method names, but viewWebLink writes view-weblink and
        // viewOverlayButton writes view-web-overlay-button.
        assertEquals(
            listOf(
                "app-install", "search", "view-collection", "view-content-item", "view-page-link", "view-weblink",
                "view-movie", "view-sound", "view-slideshow-slide", "view-image-sequence", "view-web-overlay-button",
                "view-scrollable-content", "view-paywall", "view-button", "entitlement-login", "entitlement-logout",
                "notification-open", "purchase-item", "purchase-subscription", "purchase-restore", "social-share",
                "view-settings"
            ),
            rows.map { it.first }
        )
        // Without a context the payload is empty: each JSON holds just the method's own keys.
        assertEquals("{}", rows[0].second.toString())
        // Compares every key and value of the view-content-item row, so an extra key fails too;
        // page stays the number 2, not a string.
        assertEquals(
            mapOf(
                "owner_uuid" to "i1", "owner_name" to "Item", "owner_type" to "content-item", "owner_parent_uuid" to "c1",
                "owner_parent_name" to "Collection", "owner_parent_type" to "collection", "page" to 2, "source" to "library"
            ),
            rows[3].second.let { json -> keys(json).associateWith { json[it] } }
        )
        // A null value's key is absent.
        assertFalse(rows[13].second.has("source"))
    }

    @Test
    fun purchasesNameThePdfItemOrElseTheCollection() {
        // The four rows follow these calls: a pdf item, no item, a pdf subscription and an article
        // subscription.
        provider.purchaseItem(project, collection, item)
        provider.purchaseItem(project, collection, null)
        provider.purchaseSubscription(project, collection, item, "monthly")
        provider.purchaseSubscription(project, collection, TWXContentItem("i2", "Issue", "article"), "yearly")

        val (pdfItem, noItem, pdfSubscription, articleSubscription) = rows().map { it.second }
        // For a pdf item the owner takes the item's name and type but keeps the collection's id,
        // c1.
        assertEquals("c1 Item content-item", "${pdfItem["owner_uuid"]} ${pdfItem["owner_name"]} ${pdfItem["owner_type"]}")
        assertEquals("c1 Collection collection", "${noItem["owner_uuid"]} ${noItem["owner_name"]} ${noItem["owner_type"]}")
        assertEquals("Item content-item", "${pdfSubscription["owner_parent_name"]} ${pdfSubscription["owner_parent_type"]}")
        // For an article item the collection becomes the parent again, and the product duration,
        // yearly, becomes the owner name.
        assertEquals("Collection collection", "${articleSubscription["owner_parent_name"]} ${articleSubscription["owner_parent_type"]}")
        assertEquals("yearly c1", "${articleSubscription["owner_name"]} ${articleSubscription["owner_parent_uuid"]}")
    }

    @Test
    fun afterSetContextEveryEventCarriesTheDeviceFields() {
        provider.setContext(context)
        // The seconds are taken before the call, so the time field may be up to one second later,
        // which the delta of 1.0 allows.
        val before = System.currentTimeMillis() / 1000
        provider.search(project, "alps")
        provider.viewSettings(project)

        val (search, settings) = rows().map { it.second }
        // The exact key set is the device fields plus search_query, so any other key fails.
        assertEquals(
            setOf(
                "time", "app_key", "event_type", "device_uuid", "device_model", "device_type", "device_app_version",
                "device_twixl_version", "device_os_version", "device_screen_width", "device_screen_height",
                "entitlement_token", "orientation", "is_internal", "country", "push_notifications_allowed", "ui_style",
                "search_query"
            ),
            keys(search)
        )
        // time is stored as a string of epoch seconds, so it is parsed before the comparison.
        assertEquals(before.toDouble(), search.getString("time").toDouble(), 1.0)
        assertEquals("app-key search token-1", "${search["app_key"]} ${search["event_type"]} ${search["entitlement_token"]}")
        assertEquals("${Build.MODEL} phone 1.0.0 ${Build.VERSION.SDK_INT}",
            "${search["device_model"]} ${search["device_type"]} ${search["device_app_version"]} ${search["device_os_version"]}")
        // The default test device is in portrait with a light theme and debugMode is false, so
        // these three values follow; device_type above is phone because the shortest side is below
        // 600 dp.
        assertEquals("portrait false light", "${search["orientation"]} ${search["is_internal"]} ${search["ui_style"]}")
        val metrics = context.resources.displayMetrics
        // The portrait width is the shorter side, which on the default portrait screen is
        // widthPixels / density.
        assertEquals((metrics.widthPixels / metrics.density).toInt(), search.getInt("device_screen_width"))
        // Both events must carry the same device_uuid, an id kept per install, not per event.
        assertEquals(search.getString("device_uuid"), settings.getString("device_uuid"))
        assertEquals("view-settings", settings.getString("event_type"))
    }

    @Test
    fun payloadLeavesOutAMissingTokenAndSendsAnUnknownCountryAsEmpty() {
        // The default locale is JVM-wide, so the original is kept and restored in finally, even if
        // an assertion fails.
        val locale = Locale.getDefault()
        try {
            provider.setContext(context)
            Locale.setDefault(Locale.FRANCE)
            provider.viewSettings(project)
            Locale.setDefault(Locale.ROOT)
            // Locale.ROOT has an empty country, and TWXProject() has a null token.
            provider.viewSettings(TWXProject())

            val (france, none) = rows().map { it.second }
            assertEquals("FR", france.getString("country"))
            // getCountryCode gives null for ROOT, yet the payload keeps the key, as an empty
            // string.
            assertEquals("", none.getString("country"))
            assertFalse(none.has("entitlement_token"))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun sessionEndWritesForTheLastProjectAndNothingWithoutOne() {
        // The first sessionEnd has no prior start and the second has a null project: neither these
        // calls nor sessionStart(null) may write a row.
        provider.sessionEnd()
        provider.sessionStart(null)
        provider.sessionEnd()
        assertEquals(0L, count())

        provider.setContext(context)
        provider.sessionStart(project)
        provider.sessionEnd()
        assertEquals(listOf("session-start", "session-end"), rows().map { it.first })
        assertEquals("token-1", rows()[1].second.getString("entitlement_token"))
    }

    @Test
    fun dispatchUploadsAllPendingRowsAsOneGzippedBatchAndAnyResponseDeletesThem() {
        provider.setContext(context)
        provider.search(project, "alps")
        provider.viewSettings(project)
        provider.search(project, "lakes")
        // The row ids, in insert order, are what the upload must send back as sort_order.
        val ids = database.readableDatabase.rawQuery("SELECT id FROM analytics", null).use { cursor ->
            List(cursor.count) { cursor.moveToNext(); cursor.getLong(0) }
        }
        // Retrofit reports a 500 as a response, not a failure, and the test expects the batch to
        // be deleted all the same.
        server.enqueue(MockResponse().setResponseCode(500))

        provider.dispatch()

        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("POST /analytics gzip", "${request.method} ${request.path} ${request.getHeader("Content-Encoding")}")
        val events = uploaded(request)
        assertEquals(ids.toSet(), events.map { it.getLong("sort_order") }.toSet())
        assertEquals(setOf("alps", "lakes"), events.filter { it.has("search_query") }.map { it["search_query"] }.toSet())
        // ids[1] is the view-settings row, the second insert, so sort_order carries the row id.
        assertEquals(ids[1], events.single { it["event_type"] == "view-settings" }.getLong("sort_order"))
        // The delete follows the response on another thread, so the count is polled rather than
        // read once.
        waitFor { count() == 0L }
    }

    @Test
    fun aFailedDispatchKeepsTheRowsForTheNextOne() {
        val down = MockWebServer()
        // A server shut down right after handing out its port refuses the connection, so the
        // upload fails.
        TWXReaderSettings.analyticsUrl = down.url("/analytics").toString()
        down.shutdown()
        provider.search(project, "kept")

        provider.dispatch()
        // The row's session id is cleared again, so the row is pending for the next dispatch.
        waitFor { count("session_id IS NULL") == 1L }

        TWXReaderSettings.analyticsUrl = server.url("/analytics").toString()
        server.enqueue(MockResponse())
        provider.dispatch()
        // The second dispatch claims the kept row again and sends it as the only event.
        assertEquals("kept", uploaded(server.takeRequest(10, TimeUnit.SECONDS)!!).single()["search_query"])
        waitFor { count() == 0L }
    }

    @Test
    fun aNewDispatchTakesNoRowOfABatchStillInFlightAndNoRowsMeansNoUpload() {
        provider.dispatch()
        // With no rows, dispatch sends nothing; 300 ms without a request stands for that.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        // The first response is held back for one second, so the first batch is still in flight
        // during the second dispatch.
        server.enqueue(MockResponse().setHeadersDelay(1, TimeUnit.SECONDS))
        server.enqueue(MockResponse())
        provider.search(project, "first")
        provider.dispatch()
        // takeRequest returns as soon as the request arrives, before its delayed response is sent.
        assertEquals("first", uploaded(server.takeRequest(10, TimeUnit.SECONDS)!!).single()["search_query"])

        provider.search(project, "second")
        provider.dispatch()
        // The first row is already claimed by the first batch, so the second upload holds only the
        // new row.
        assertEquals("second", uploaded(server.takeRequest(10, TimeUnit.SECONDS)!!).single()["search_query"])
        waitFor { count() == 0L }
    }
}
