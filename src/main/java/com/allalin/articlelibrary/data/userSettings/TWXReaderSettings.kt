/*
 * Process-wide settings that the host writes before analytics run, plus lookups of the app,
 * library and OS versions and of the locale's country that the payload reports.
 */
package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import android.os.Build
import java.util.Locale

/** The settings the host sets (app key, upload url) and the versions the analytics report. */
object TWXReaderSettings {

    const val LIBRARY_VERSION = "1.0.0"

    /** The host's app key, sent as app_key with every event. */
    var appKey: String? = null

    /** Where dispatch() posts the analytics batch. */
    var analyticsUrl: String? = null

    fun applicationId(): String? = appKey

    fun appVersion(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    fun twixlVersion(): String = LIBRARY_VERSION

    fun androidApiVersion(): String = Build.VERSION.SDK_INT.toString()

    /**
     * An empty country, as for Locale.ROOT, becomes null rather than an empty string;
     * Locale.FRANCE gives "FR".
     */
    fun getCountryCode(): String? = Locale.getDefault().country.ifEmpty { null }
}
