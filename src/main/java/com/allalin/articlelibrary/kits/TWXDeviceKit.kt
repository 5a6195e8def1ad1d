/*
 * Reads device facts for the analytics payload from the Context's resources, system services and
 * shared preferences. Apart from the install UUID, every call reads its value anew, so results
 * follow rotation and theme changes.
 */
package com.allalin.articlelibrary.kits

import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.allalin.articlelibrary.util.categories.TWXUUID

/** What the analytics report of the device. */
object TWXDeviceKit {

    /** One UUID per install, made on first use and kept in the shared preferences. */
    fun getUUID(context: Context): String {
        val preferences = context.getSharedPreferences("twx_device", Context.MODE_PRIVATE)
        // apply() writes asynchronously, but the in-memory preferences hold the new value at once,
        // so the next call returns the same UUID.
        return preferences.getString("device_uuid", null) ?: TWXUUID.UUIDString().also {
            preferences.edit().putString("device_uuid", it).apply()
        }
    }

    fun deviceModel(context: Context): String = Build.MODEL

    fun twxDeviceType(context: Context): String =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

    fun getScreenWidthPortraitAsScaledPixels(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // The portrait width is the shorter side in dp whatever the rotation, truncated. For 1080
        // by 2340 pixels at density 2.75 it is 1080 / 2.75 = 392.7, so 392. The height method
        // takes the longer side, which gives 850.
        return (minOf(metrics.widthPixels, metrics.heightPixels) / metrics.density).toInt()
    }

    fun getScreenHeightPortraitAsScaledPixels(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return (maxOf(metrics.widthPixels, metrics.heightPixels) / metrics.density).toInt()
    }

    fun deviceOrientation(context: Context): String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    fun isNotificationEnabled(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true

    fun twixlUiStyle(context: Context): String {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (nightMode == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
    }
}
