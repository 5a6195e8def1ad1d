/*
 * Forwards a disallow-intercept request to a view's parent; for a detached view with no parent it
 * does nothing.
 */
package com.allalin.pageslibrary.helper

import android.view.View

object TWXViewHelper {

    /** Asks the view's parents (each hands it on to its own) to stop or resume intercepting touches. */
    fun requestDissalowViews(view: View, disallow: Boolean) {
        view.parent?.requestDisallowInterceptTouchEvent(disallow)
    }
}
