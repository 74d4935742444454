/*
 * Wraps a framework AccessibilityNodeInfo as an AccessibilityNodeSnapshot, reading each property
 * from the node on every access instead of caching it. Children are wrapped on demand, so each
 * childAt result owns its own node, and that node is recycled only by that snapshot's close.
 */
package com.zenvabex.accessibility.accessibility

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

import com.zenvabex.accessibility.readaloud.ScreenRect

internal class FrameworkAccessibilityNodeSnapshot(
    private val node: AccessibilityNodeInfo,
) : AccessibilityNodeSnapshot {
    /**
     * An absent package name becomes an empty string, while text, contentDescription, className
     * and viewId stay null when absent.
     */
    override val packageName: String
        get() = node.packageName?.toString().orEmpty()

    /**
     * A new Rect is allocated and filled by getBoundsInScreen on every read.
     */
    override val bounds: ScreenRect
        get() = Rect().also(node::getBoundsInScreen).toScreenRect()

    override val text: String?
        get() = node.text?.toString()

    override val contentDescription: String?
        get() = node.contentDescription?.toString()

    override val visible: Boolean
        get() = node.isVisibleToUser

    override val password: Boolean
        get() = node.isPassword

    override val editable: Boolean
        get() = node.isEditable

    override val className: String?
        get() = node.className?.toString()

    override val viewId: String?
        get() = node.viewIdResourceName

    override val childCount: Int
        get() = node.childCount

    /**
     * Returns null when the framework has no child at index.
     */
    override fun childAt(index: Int): AccessibilityNodeSnapshot? =
        node.getChild(index)?.let(::FrameworkAccessibilityNodeSnapshot)

    /**
     * The node must not be read after recycle, so no property of this snapshot may be used after
     * close.
     */
    override fun close() {
        node.recycle()
    }
}
