package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenRect

/**
 * A read-only view of one level of an accessibility node.
 *
 * Children are opened one at a time through [childAt], and every child it returns must be
 * [close]d.
 */
internal interface AccessibilityNodeSnapshot : AutoCloseable {
    val text: String?
    val contentDescription: String?
    val className: String?
    val viewId: String?
    val bounds: ScreenRect
    val visible: Boolean
    val password: Boolean
    /**
     * A negative value, or more children than the copier's remaining node budget, makes the whole
     * copy return null.
     */
    val childCount: Int
    val editable: Boolean
    val packageName: String?

    /**
     * Returns the child at [index], or null.
     * A failed read throws a [RuntimeException]; [AccessibilityNodeSnapshotCopier] decides whether
     * that skips the subtree or fails the whole copy.
     */
    fun childAt(index: Int): AccessibilityNodeSnapshot?

    /** Releases this node. */
    override fun close()
}
