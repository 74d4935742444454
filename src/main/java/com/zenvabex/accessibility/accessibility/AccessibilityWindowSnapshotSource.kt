/*
 * Supplies snapshots of the current accessibility windows; the returned list itself may be null.
 */
package com.zenvabex.accessibility.accessibility

internal interface AccessibilityWindowSnapshotSource {
    fun currentWindows(): List<AccessibilityWindowSnapshot>?
}
