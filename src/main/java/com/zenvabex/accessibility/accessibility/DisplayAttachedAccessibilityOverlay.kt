/*
 * Shows a View as an accessibility overlay on the default display by hosting it in a
 * SurfaceControlViewHost and handing its surface to the service. attach builds the host, attaches
 * the surface and places it with a transaction, update resizes and moves it, and release tears
 * everything down. The host, package and surface fields are set together only after attach fully
 * succeeds. So update needs a prior successful attach, and a second attach needs a release in
 * between.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.hardware.display.DisplayManager
import android.os.Binder
import android.os.Build
import android.view.Display
import android.view.SurfaceControl
import android.view.SurfaceControlViewHost
import android.view.View
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
internal class DisplayAttachedAccessibilityOverlay(
    private val service: AccessibilityService
) {
    private var host: SurfaceControlViewHost? = null
    private var surfacePackage: SurfaceControlViewHost.SurfacePackage? = null
    private var surface: SurfaceControl? = null

    val isAttached: Boolean
        get() = host != null && surface?.isValid == true

    fun attach(view: View, frame: FloatingOverlayFrame) {
        // A second attach without a release in between throws IllegalStateException.
        check(host == null) { "Display overlay is already attached" }
        val displayManager = service.getSystemService(DisplayManager::class.java)!!
        val display = checkNotNull(displayManager.getDisplay(Display.DEFAULT_DISPLAY)) {
            "Default display is unavailable"
        }
        val displayContext = service.createDisplayContext(display)
        val nextHost = SurfaceControlViewHost(displayContext, display, Binder())
        try {
            nextHost.setView(view, frame.size.width, frame.size.height)
            val nextPackage = checkNotNull(nextHost.surfacePackage) {
                "Display overlay surface package is unavailable"
            }
            val nextSurface = nextPackage.surfaceControl
            service.attachAccessibilityOverlayToDisplay(display.displayId, nextSurface)
            SurfaceControl.Transaction()
                .setPosition(nextSurface, frame.position.x, frame.position.y)
                .setVisibility(nextSurface, true)
                .apply()
            // Fields are assigned only here, after every step has succeeded, so a failed attach
            // leaves the overlay detached.
            host = nextHost
            surfacePackage = nextPackage
            surface = nextSurface
        } catch (error: RuntimeException) {
            // Releases the half-built host before rethrowing. The fields stay null, so attach can
            // be tried again.
            nextHost.release()
            throw error
        }
    }

    fun update(frame: FloatingOverlayFrame) {
        val activeHost = checkNotNull(host) { "Display overlay is not attached" }
        // Throws IllegalStateException when not attached or when the surface is no longer valid.
        val activeSurface = checkNotNull(surface?.takeIf { it.isValid }) {
            "Display overlay surface is invalid"
        }
        activeHost.relayout(frame.size.width, frame.size.height)
        SurfaceControl.Transaction()
            .setPosition(activeSurface, frame.position.x, frame.position.y)
            .setVisibility(activeSurface, true)
            .apply()
    }

    fun release() {
        val previousSurface = surface
        // Fields are cleared first, so isAttached reads false throughout teardown. The surface is
        // released last, and only if it is still valid after the package and host are released.
        surface = null
        surfacePackage?.release()
        surfacePackage = null
        host?.release()
        host = null
        if (previousSurface?.isValid == true) {
            previousSurface.release()
        }
    }
}
