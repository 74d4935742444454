package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService.MagnificationController
import android.accessibilityservice.AccessibilityService.MagnificationController.OnMagnificationChangedListener
import android.accessibilityservice.MagnificationConfig
import android.content.res.Resources
import android.graphics.Region
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMagnificationController

/**
 * Test stand-in for the device's full-screen magnifier: Robolectric's MagnificationController
 * shadow keeps the config the service sets on SDK 35; this marks a config that magnifies as
 * activated, resets it, tells the config listeners and gives a magnification region as large as
 * the screen.
 */
@Implements(MagnificationController::class)
class ShadowFullScreenMagnificationController : ShadowMagnificationController() {
    @RealObject
    private lateinit var controller: MagnificationController
    private val configListeners = mutableListOf<OnMagnificationChangedListener>()
    private val screen = Resources.getSystem().displayMetrics.let { Region(0, 0, it.widthPixels, it.heightPixels) }

    @Implementation
    override fun addListener(listener: OnMagnificationChangedListener, handler: Handler) {
        super.addListener(listener, handler)
        configListeners += listener
    }

    @Implementation
    override fun removeListener(listener: OnMagnificationChangedListener): Boolean {
        configListeners -= listener
        return super.removeListener(listener)
    }

    @Implementation
    override fun getMagnificationRegion(): Region = screen

    // The device reports a full-screen config as activated while it magnifies.
    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    override fun setMagnificationConfig(config: MagnificationConfig, animate: Boolean): Boolean {
        // A config without a center keeps the current one, which starts at the screen's center.
        val current = getMagnificationConfig()
        val applied = config(
            config.scale,
            config.centerX.takeUnless(Float::isNaN) ?: current?.centerX ?: screen.bounds.exactCenterX(),
            config.centerY.takeUnless(Float::isNaN) ?: current?.centerY ?: screen.bounds.exactCenterY(),
        )
        super.setMagnificationConfig(applied, animate)
        notifyConfigListeners(applied)
        return true
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected fun resetCurrentMagnification(animate: Boolean): Boolean {
        reset(animate)
        val normal = config(1f, screen.bounds.exactCenterX(), screen.bounds.exactCenterY())
        super.setMagnificationConfig(normal, animate)
        notifyConfigListeners(normal)
        return true
    }

    private fun config(scale: Float, centerX: Float, centerY: Float) = MagnificationConfig.Builder()
        .setMode(MagnificationConfig.MAGNIFICATION_MODE_FULLSCREEN)
        .setActivated(scale > 1f)
        .setScale(scale)
        .setCenterX(centerX)
        .setCenterY(centerY)
        .build()

    private fun notifyConfigListeners(config: MagnificationConfig) {
        configListeners.toList().forEach { listener ->
            Handler(Looper.getMainLooper()).post { listener.onMagnificationChanged(controller, screen, config) }
        }
    }
}
