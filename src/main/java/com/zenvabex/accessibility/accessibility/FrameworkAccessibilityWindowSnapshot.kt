/*
 * Wraps a framework AccessibilityWindowInfo as an AccessibilityWindowSnapshot, reading type,
 * activity, focus and bounds on every access and wrapping the window root in a
 * FrameworkAccessibilityNodeSnapshot.
 */
package com.zenvabex.accessibility.accessibility

import android.graphics.Rect
import android.view.accessibility.AccessibilityWindowInfo

import com.zenvabex.accessibility.readaloud.ScreenRect

internal class FrameworkAccessibilityWindowSnapshot(
    private val window: AccessibilityWindowInfo,
) : AccessibilityWindowSnapshot {
    override val applicationWindow: Boolean
        get() = window.type == AccessibilityWindowInfo.TYPE_APPLICATION

    /**
     * Always true; the window is not asked about its visibility.
     */
    override val visible: Boolean
        get() = true

    override val active: Boolean
        get() = window.isActive

    override val focused: Boolean
        get() = window.isFocused

    override val bounds: ScreenRect
        get() = Rect().also(window::getBoundsInScreen).toScreenRect()

    /**
     * The root is a separate snapshot with its own close; closing the window does not recycle it.
     */
    override fun root(): AccessibilityNodeSnapshot? =
        window.root?.let(::FrameworkAccessibilityNodeSnapshot)

    override fun close() {
        window.recycle()
    }
}
