/*
 * Picks DisplayAttached only on Android 14 (UPSIDE_DOWN_CAKE) or newer when display attachment is
 * available, otherwise LegacyWindow.
 */
package com.zenvabex.accessibility.accessibility

import android.os.Build

object FloatingOverlayBackendPolicy {
    fun select(
        sdkInt: Int,
        displayAttachmentAvailable: Boolean,
    ): FloatingOverlayBackend =
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && displayAttachmentAvailable) {
            FloatingOverlayBackend.DisplayAttached
        } else {
            FloatingOverlayBackend.LegacyWindow
        }
}
