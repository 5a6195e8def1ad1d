/*
 * A fun interface, so a Kotlin lambda can serve as the movie-play callback.
 */
package com.allalin.pageslibrary.models.interfaces

/** Called when a movie in the page first plays. */
fun interface TWXCallbackAnalyticEvent {
    fun onAnalyticEvent()
}
