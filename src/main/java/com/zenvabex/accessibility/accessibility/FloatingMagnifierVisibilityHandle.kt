/*
 * Adds a settable panel mode and a hide call to FloatingMagnifierHandle.
 */
package com.zenvabex.accessibility.accessibility

internal interface FloatingMagnifierVisibilityHandle : FloatingMagnifierHandle {
    var panelMode: FloatingPanelMode

    fun hide()
}
