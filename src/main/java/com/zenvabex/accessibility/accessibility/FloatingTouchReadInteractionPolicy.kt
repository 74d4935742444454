/*
 * Decides which floating panel controls respond, based on the presentation's tone and enabled
 * flag. Dragging and magnification are blocked while Selecting, reading follows enabled, and exit
 * is always allowed.
 */
package com.zenvabex.accessibility.accessibility

internal object FloatingTouchReadInteractionPolicy {
    fun panelDragEnabled(presentation: TouchReadButtonPresentation): Boolean {
        return presentation.tone != FloatingTouchReadTone.Selecting
    }

    fun magnificationControlsEnabled(presentation: TouchReadButtonPresentation): Boolean {
        return presentation.tone != FloatingTouchReadTone.Selecting
    }

    fun readEnabled(presentation: TouchReadButtonPresentation): Boolean {
        return presentation.enabled
    }

    fun exitEnabled(presentation: TouchReadButtonPresentation): Boolean {
        return true
    }
}
