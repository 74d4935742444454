/*
 * Decides how to recover when a display-attached overlay detaches.
 */
package com.zenvabex.accessibility.accessibility

/** Limits automatic re-attachment to one attempt per effective display-backed session. */
class FloatingOverlayRecoveryState {
    private var displayReattachAttempted = false

    /**
     * Unavailable attachment gives None and leaves the flag alone; the first detach asks to
     * reattach, and a second one before onAttached falls back to the legacy window.
     */
    fun onDetached(displayAttachmentAvailable: Boolean): FloatingOverlayRecoveryAction =
        when {
            !displayAttachmentAvailable -> FloatingOverlayRecoveryAction.None
            !displayReattachAttempted -> {
                displayReattachAttempted = true
                FloatingOverlayRecoveryAction.ReattachDisplayOverlay
            }
            else -> FloatingOverlayRecoveryAction.UseLegacyFallback
        }

    /**
     * A successful attach allows one more reattach attempt.
     */
    fun onAttached() {
        displayReattachAttempted = false
    }
}
