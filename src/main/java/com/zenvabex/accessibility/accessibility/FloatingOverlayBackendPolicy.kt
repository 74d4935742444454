package com.zenvabex.accessibility.accessibility

object FloatingOverlayBackendPolicy {
    /**
     * DisplayAttached needs API 34 or higher plus availability; anything else falls back to
     * LegacyWindow.
     */
    fun select(
        sdkInt: Int,
        displayAttachmentAvailable: Boolean,
    ): FloatingOverlayBackend =
        if (sdkInt >= 34 && displayAttachmentAvailable) {
            FloatingOverlayBackend.DisplayAttached
        } else {
            FloatingOverlayBackend.LegacyWindow
        }
}
