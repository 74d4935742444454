/*
 * Reads the service's display bounds, system-bar and cutout insets, keyguard state and
 * touch-exploration state, and turns them into the region that touch-read selection and screen
 * reading may use. safeRegion passes the platform bounds, the insets and the floating panel's
 * bounds to TouchReadSelectionSafeRegion.resolve, and screenReadSafeArea copies the resulting
 * bounds. The panelBounds and hapticTarget lambdas are called again on every use and both default
 * to null. The hapticTarget view drives the haptic pulses and also supplies the visible frame on
 * the legacy path.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import com.zenvabex.accessibility.screenread.DisplaySafeArea
import kotlin.math.max

/**
 * Runtime viewport, lock-state, and feedback adapter for touch-read selection.
 */
internal class AndroidTouchReadEnvironment(
    private val service: AccessibilityService,
    private val panelBounds: () -> FloatRect? = { null },
    private val hapticTarget: () -> View? = { null }
) : TouchReadViewHaptics {
    // This is a getter, so the WindowManager is fetched from the service on every access instead
    // of being cached.
    private val windowManager: WindowManager
        get() = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    // The device counts as locked when KeyguardManager is missing, because null != false is true.
    // Only a definite false means unlocked.
    fun isDeviceLocked(): Boolean =
        service.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked != false

    // The default here is the opposite: a missing AccessibilityManager means touch exploration is
    // reported as off.
    fun isTouchExplorationEnabled(): Boolean =
        service.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true

    fun safeRegion(): TouchReadSelectionSafeRegion {
        val (displayBounds, insets) = platformBoundsAndInsets()
        // The panel is excluded only when panelBounds returns non-null; otherwise the excluded
        // list is empty.
        return TouchReadSelectionSafeRegion.resolve(
            display = displayBounds,
            insets = insets,
            excluded = listOfNotNull(panelBounds())
        )
    }

    fun screenReadSafeArea(): DisplaySafeArea {
        val bounds = safeRegion().bounds
        return DisplaySafeArea(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    /** Emits the touch-read short pulse. */
    override fun performShortHaptic(): Boolean =
        hapticTarget()?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) == true

    /** Emits the touch-read long pulse. */
    override fun performLongHaptic(): Boolean =
        hapticTarget()?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) == true

    @Suppress("unused")
    fun performSelectionHaptic(): Boolean = performShortHaptic()

    private fun platformBoundsAndInsets(): Pair<FloatRect, FloatInsets> {
        // From API 30, WindowMetrics bounds are used, and they may have a nonzero origin. The
        // system-bar and display-cutout insets are combined into one value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            val insets = metrics.windowInsets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            return FloatRect(
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat()
            ) to FloatInsets(
                insets.left.toFloat(),
                insets.top.toFloat(),
                insets.right.toFloat(),
                insets.bottom.toFloat()
            )
        }
        return legacyBoundsAndInsets()
    }

    @Suppress("DEPRECATION")
    private fun legacyBoundsAndInsets(): Pair<FloatRect, FloatInsets> {
        val displayMetrics = DisplayMetrics()
        // getRealMetrics gives the full display size, including areas covered by system
        // decorations.
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        val frame = Rect()
        // With no target view the frame stays 0 by 0, which selects zero insets below.
        hapticTarget()?.getWindowVisibleDisplayFrame(frame)
        val insets = if (frame.width() > 0 && frame.height() > 0) {
            // Each inset is the gap between the frame and the display edge. For example, a
            // 1080x2400 display with frame (0,63,1080,2274) gives top 63 and bottom 126. max sets
            // an inset to 0 when the frame extends past the display.
            FloatInsets(
                left = frame.left.toFloat(),
                top = frame.top.toFloat(),
                right = max(displayMetrics.widthPixels - frame.right, 0).toFloat(),
                bottom = max(displayMetrics.heightPixels - frame.bottom, 0).toFloat()
            )
        } else {
            FloatInsets()
        }
        // The legacy display rectangle always starts at the origin.
        return FloatRect(
            0f,
            0f,
            displayMetrics.widthPixels.toFloat(),
            displayMetrics.heightPixels.toFloat()
        ) to insets
    }
}
