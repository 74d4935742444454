package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenRect

/**
 * 无障碍节点的单层只读适配接口。
 *
 * 子节点通过 [childAt] 逐个打开，每个返回的子节点代理都必须被 [close]。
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
     * 返回 [index] 处的子节点代理，可能为 null。
     * 读取失败时抛出 [RuntimeException]，由 [AccessibilityNodeSnapshotCopier] 决定
     * 跳过当前子树还是整体失败。
     */
    fun childAt(index: Int): AccessibilityNodeSnapshot?

    /** 释放当前代理。 */
    override fun close()
}
