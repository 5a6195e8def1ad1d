/*
 * Writes info and error lines to Logcat under one fixed tag, so all library logs can be filtered
 * together; the variant that takes a throwable adds its stack trace.
 */
package com.allalin.articlelibrary.kits.core

import android.util.Log

object TWXLogger {

    private const val TAG = "TWXLogger"

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun info(message: String, throwable: Throwable) {
        Log.i(TAG, message, throwable)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
