/*
 * Read-only view of one window's flags, screen bounds and nullable root node, closed through
 * AutoCloseable when done.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenRect

internal interface AccessibilityWindowSnapshot : AutoCloseable {
    val visible: Boolean
    val focused: Boolean
    val active: Boolean
    val applicationWindow: Boolean
    val bounds: ScreenRect
    fun root(): AccessibilityNodeSnapshot?
    override fun close()
}
