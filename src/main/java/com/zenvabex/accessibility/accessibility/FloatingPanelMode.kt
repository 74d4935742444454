/*
 * The panel's three modes; only Expanded starts idle-collapse timing.
 */
package com.zenvabex.accessibility.accessibility

enum class FloatingPanelMode {
    Collapsed,
    Expanded,
    CameraCompact,
}
