/*
 * Supplies snapshots of the accessibility service's current windows, wrapping each one. It returns
 * an empty list when reading the windows throws a RuntimeException.
 */
package com.zenvabex.accessibility.accessibility

import android.accessibilityservice.AccessibilityService

internal class ServiceAccessibilityWindowSnapshotSource(
    private val service: AccessibilityService,
) : AccessibilityWindowSnapshotSource {
    override fun currentWindows(): List<AccessibilityWindowSnapshot> =
        try {
            service.windows.map(::FrameworkAccessibilityWindowSnapshot)
        } catch (e: RuntimeException) {
            emptyList()
        }
}
