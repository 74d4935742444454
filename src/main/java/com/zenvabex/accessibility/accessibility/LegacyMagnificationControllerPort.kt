/*
 * Implements MagnificationControllerPort over AccessibilityService.MagnificationController, which
 * needs Android N or later. Only the Legacy-named operations reach the controller; each
 * Modern-named method reports false, null bounds or unknownNormalSnapshot(), so callers must use
 * the Legacy variants with this port. Observation keeps at most one registered listener, which
 * turns each controller callback into a MagnificationSnapshot.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.graphics.Region
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.N)
internal class LegacyMagnificationControllerPort(
    private val controller: AccessibilityService.MagnificationController,
) : MagnificationControllerPort {
    private var listener: AccessibilityService.MagnificationController.OnMagnificationChangedListener? = null

    override fun startObserving(onChanged: (MagnificationSnapshot) -> Unit) {
        // A second call while observing is ignored, and the first callback stays in place.
        if (listener != null) return

        // A scale at or below 1 is reported as unmagnified with scale 1, so 0.8 gives
        // magnified=false and scale=1f; the center passes through unchanged.
        val nextListener = AccessibilityService.MagnificationController.OnMagnificationChangedListener { _, _, scale, centerX, centerY ->
            onChanged(
                MagnificationSnapshot(
                    magnified = scale > 1f,
                    scale = if (scale > 1f) scale else 1f,
                    centerX = centerX,
                    centerY = centerY,
                ),
            )
        }
        controller.addListener(nextListener)
        // The instance is stored so that stopObserving can remove exactly the listener that was
        // added.
        listener = nextListener
    }

    override fun stopObserving() {
        // Does nothing when not observing; clearing the field lets startObserving register again.
        listener?.let(controller::removeListener)
        listener = null
    }

    override fun setScaleLegacy(scale: Float, animate: Boolean): Boolean =
        controller.setScale(scale, animate)

    override fun setCenterLegacy(centerX: Float, centerY: Float, animate: Boolean): Boolean =
        controller.setCenter(centerX, centerY, animate)

    /**
     * The reset is always animated.
     */
    override fun resetLegacy(): Boolean = controller.reset(true)

    /**
     * Scale and center are read in separate calls and normalized as in the listener.
     */
    override fun snapshotLegacy(): MagnificationSnapshot {
        val scale = controller.scale
        return MagnificationSnapshot(
            magnified = scale > 1f,
            scale = if (scale > 1f) scale else 1f,
            centerX = controller.centerX,
            centerY = controller.centerY,
        )
    }

    /**
     * The region is taken from the controller's current state, and the requested scale is passed
     * to its conversion into center limits.
     */
    @Suppress("DEPRECATION")
    override fun centerBoundsLegacy(scale: Float): MagnificationCenterBounds? = controller.magnificationRegion.toCenterBounds(scale)

    override fun setStateModern(scale: Float, centerX: Float, centerY: Float, animate: Boolean): Boolean = false
    override fun resetModern(): Boolean = false
    override fun snapshotModern(): MagnificationSnapshot = unknownNormalSnapshot()
    override fun centerBoundsModern(scale: Float): MagnificationCenterBounds? = null
}
