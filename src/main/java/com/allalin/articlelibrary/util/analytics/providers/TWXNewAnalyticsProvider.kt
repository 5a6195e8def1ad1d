/*
 * Declares what an analytics recorder offers: each event method buffers one event, and dispatch
 * sends the buffer. The platform provider's tests show the order that callers need. setContext
 * must come first, or events carry only their own keys. sessionStart must get a project before
 * sessionEnd, or sessionEnd writes nothing.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * The analytics events a provider records, and dispatch() to send what it has buffered.
 */
interface TWXNewAnalyticsProvider {
    /**
     * The tests show that dispatch returns before the upload completes, with the upload and the
     * delete that follows it happening off the caller's thread; with nothing buffered, it sends no
     * request.
     */
    fun dispatch()
    fun setContext(context: Context?)
    /**
     * With a null project no session-start is recorded, and a later sessionEnd then writes
     * nothing.
     */
    fun sessionStart(project: TWXProject?)
    /**
     * Uses the project from the last sessionStart, so the end row carries that project's
     * entitlement token.
     */
    fun sessionEnd()
    fun appInstall(project: TWXProject)
    fun search(project: TWXProject, searchQuery: String)
    fun viewCollection(project: TWXProject, collection: TWXCollection, viewMode: String)
    /**
     * The item becomes the owner and the collection its parent; page and source are stored under
     * their own names.
     */
    fun viewContentItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, source: String)
    fun viewPageLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, pagelink: String, source: String)
    fun viewWebLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, weblink: String, source: String)
    fun viewMovie(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewSound(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewSlideshowSlide(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewImageSequence(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewOverlayButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewScrollableContent(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewPaywall(project: TWXProject, collection: TWXCollection, source: String)
    /**
     * Only here is source nullable, and a null source leaves the key out of the event.
     */
    fun viewButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String?)
    fun entitlementLogin(project: TWXProject)
    fun entitlementLogout(project: TWXProject)
    fun notificationOpen(project: TWXProject, notificationId: String)
    /**
     * contentItem may be null, and then the collection is named as owner; a "pdf" item is named as
     * owner instead, with the collection's id.
     */
    fun purchaseItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?)
    fun purchaseSubscription(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?, productIdSubscriptionDuration: String)
    fun purchaseRestore(project: TWXProject, source: String)
    fun socialShare(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, shareMedium: String)
    fun viewSettings(project: TWXProject)
}
