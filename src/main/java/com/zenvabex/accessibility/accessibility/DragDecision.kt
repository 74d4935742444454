/*
 * Outcomes a drag tracker reports: waiting, dragging, click, or finished drag.
 */
package com.zenvabex.accessibility.accessibility

internal sealed interface DragDecision {
    data object Pending : DragDecision

    data object Drag : DragDecision

    data object Click : DragDecision

    data object DragFinished : DragDecision
}
