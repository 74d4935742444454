/*
 * Adapts the platform magnification controller on Android 13 and later to
 * MagnificationControllerPort, driving fullscreen magnification through MagnificationConfig.
 * startObserving registers at most one platform listener and stopObserving removes it; the
 * listener field is the only state the two share. Both the config-based calls and the listener
 * turn platform configs into MagnificationSnapshot through toSnapshot. Every legacy entry point
 * touches nothing and returns false, null or the fallback snapshot.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.MagnificationConfig
import android.graphics.Region
import android.os.Build
import androidx.annotation.RequiresApi
import kotlin.math.abs

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class Api33MagnificationControllerPort(
    private val controller: AccessibilityService.MagnificationController
) : MagnificationControllerPort {
    /**
     * Holds the registered listener. A non-null value means observing, and stopObserving needs
     * this same instance to unregister.
     */
    private var listener: AccessibilityService.MagnificationController.OnMagnificationChangedListener? =
        null

    override fun startObserving(onChanged: (MagnificationSnapshot) -> Unit) {
        // A second call while observing is ignored, so the first onChanged callback keeps
        // receiving updates even if a different one is passed.
        if (listener != null) return
        val nextListener =
            object : AccessibilityService.MagnificationController.OnMagnificationChangedListener {
                override fun onMagnificationChanged(
                    controller: AccessibilityService.MagnificationController,
                    region: Region,
                    config: MagnificationConfig
                ) {
                    onChanged(config.toSnapshot())
                }

                @Deprecated(
                    message = "Required by the API 24 listener interface; API 33 callback is authoritative"
                )
                // Left empty, so only the config-based callback above forwards changes to
                // onChanged.
                override fun onMagnificationChanged(
                    controller: AccessibilityService.MagnificationController,
                    region: Region,
                    scale: Float,
                    centerX: Float,
                    centerY: Float
                ) {
                }
            }
        controller.addListener(nextListener)
        // Stored only after addListener returns, so a registration that throws leaves the adapter
        // not observing.
        listener = nextListener
    }

    override fun stopObserving() {
        // Does nothing when not observing, and the field is cleared either way.
        listener?.let(controller::removeListener)
        listener = null
    }

    override fun setStateModern(scale: Float, centerX: Float, centerY: Float, animate: Boolean): Boolean {
        // Mode is always fullscreen, and the scale is passed as given with no clamping here.
        val builder = MagnificationConfig.Builder()
            .setMode(MagnificationConfig.MAGNIFICATION_MODE_FULLSCREEN)
            .setScale(scale)
        // Only apply the center when both coordinates are finite.
        if (abs(centerX) <= Float.MAX_VALUE && abs(centerY) <= Float.MAX_VALUE) {
            // NaN also fails both comparisons, so a NaN coordinate leaves the center unset just as
            // an infinite one does.
            builder.setCenterX(centerX).setCenterY(centerY)
        }
        return controller.setMagnificationConfig(builder.build(), animate)
    }

    override fun resetModern(): Boolean {
        // Passing true makes the reset animated.
        return controller.resetCurrentMagnification(true)
    }

    override fun snapshotModern(): MagnificationSnapshot {
        // Falls back to unknownNormalSnapshot when the controller has no current config.
        return controller.magnificationConfig?.toSnapshot() ?: unknownNormalSnapshot()
    }

    override fun centerBoundsModern(scale: Float): MagnificationCenterBounds? {
        return controller.magnificationRegion.toCenterBounds(scale)
    }

    /**
     * Legacy calls are not supported by this adapter and report false without touching the
     * controller.
     */
    @Suppress("DEPRECATION")
    override fun setScaleLegacy(scale: Float, animate: Boolean): Boolean = false

    @Suppress("DEPRECATION")
    override fun setCenterLegacy(centerX: Float, centerY: Float, animate: Boolean): Boolean = false

    @Suppress("DEPRECATION")
    override fun resetLegacy(): Boolean = false

    override fun snapshotLegacy(): MagnificationSnapshot = unknownNormalSnapshot()

    override fun centerBoundsLegacy(scale: Float): MagnificationCenterBounds? = null

    private fun MagnificationConfig.toSnapshot(): MagnificationSnapshot {
        val fullscreen = mode == MagnificationConfig.MAGNIFICATION_MODE_FULLSCREEN
        // Android 14 and later expose isActivated directly. On Android 13 a scale above 1 stands
        // in for it, so a scale of exactly 1 reads as not magnified, while a fullscreen config at
        // 1.5 counts as magnified.
        val activated = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            isActivated
        } else {
            scale > 1f
        }
        val active = fullscreen && activated
        // Example: a window-mode config at scale 2 yields magnified false and scale 1. The center
        // is copied from the config whether or not the view is magnified.
        return MagnificationSnapshot(
            magnified = active,
            scale = if (active) scale else 1f,
            centerX = centerX,
            centerY = centerY
        )
    }
}
