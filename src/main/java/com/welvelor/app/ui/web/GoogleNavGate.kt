package com.welvelor.app.ui.web

/**
 * Latch for one native Google sign-in at a time. `inFlight` drops duplicate sign-in navigations while
 * the picker is open; `allowWebGoogle` lets the page load Google's web sign-in instead of the picker.
 */
class GoogleNavGate {
    @Volatile var allowWebGoogle = false
    @Volatile var inFlight = false

    /** Clears both flags so the next sign-in opens the native picker again. */
    fun resetForRetry() {
        inFlight = false
        allowWebGoogle = false
    }

    /** Web fallback: clears the in-flight latch and lets Google's web sign-in load. */
    fun allowWebFallback() {
        inFlight = false
        allowWebGoogle = true
    }
}
