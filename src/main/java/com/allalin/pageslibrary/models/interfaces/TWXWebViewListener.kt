/*
 * Callbacks for the two custom-vars urls; the tests show that each receives the full url, query
 * included.
 */
package com.allalin.pageslibrary.models.interfaces

import android.webkit.WebView

/** Hears the page's tp-set-custom-vars and tp-get-custom-vars urls. */
interface TWXWebViewListener {
    fun onSetCustomVars(url: String)
    fun onGetCustomVars(view: WebView, url: String)
}
