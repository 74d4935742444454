/*
 * Checks the two rules behind the floating overlay. A pure policy chooses the backend from the API
 * level and whether a display overlay is available. A recovery state decides what to do each time
 * a display overlay detaches.
 */
package com.zenvabex.accessibility.accessibility

import org.junit.Assert.assertEquals
import org.junit.Test

class FloatingOverlayBackendTest {
    @Test
    fun theDisplayAttachedBackendNeedsApi34AndAnAvailableOverlay() {
        // The display overlay needs both API 34 or higher and availability; API 33, or no
        // availability even on 35, gives the legacy window.
        assertEquals(FloatingOverlayBackend.DisplayAttached, FloatingOverlayBackendPolicy.select(34, true))
        assertEquals(FloatingOverlayBackend.LegacyWindow, FloatingOverlayBackendPolicy.select(33, true))
        assertEquals(FloatingOverlayBackend.LegacyWindow, FloatingOverlayBackendPolicy.select(35, false))
    }

    @Test
    fun eachAttachAllowsOneReattachBeforeTheLegacyFallback() {
        val recovery = FloatingOverlayRecoveryState()
        // With no display attachment available, a detach calls for nothing.
        assertEquals(FloatingOverlayRecoveryAction.None, recovery.onDetached(displayAttachmentAvailable = false))
        assertEquals(FloatingOverlayRecoveryAction.ReattachDisplayOverlay, recovery.onDetached(true))
        assertEquals(FloatingOverlayRecoveryAction.UseLegacyFallback, recovery.onDetached(true))
        // A successful attach re-arms the single reattach.
        recovery.onAttached()
        assertEquals(FloatingOverlayRecoveryAction.ReattachDisplayOverlay, recovery.onDetached(true))
    }
}
