/*
 * Turns presses on the floating panel into magnifier actions and tracks whether the panel is
 * collapsed or expanded. Button handlers run their action through runAndCollapse, so the panel
 * returns to collapsed after each one. Pan touch events pass straight to the actions without
 * changing the mode. Mode changes are reported through onModeChanged.
 */
package com.zenvabex.accessibility.accessibility

internal class FloatingMagnifierInteractionController(
    private val actions: FloatingMagnifierActions,
    initialMode: FloatingPanelMode = FloatingPanelMode.Collapsed,
    private val onModeChanged: (FloatingPanelMode) -> Unit = {},
    onExit: () -> Unit = {}
) {
    private val exitAction: () -> Unit = onExit

    var panelMode: FloatingPanelMode = initialMode
        set(value) {
            if (field == value) {
                return
            }
            field = value
            onModeChanged(value)
        }

    fun onTogglePanel() {
        panelMode = nextFloatingPanelMode(panelMode)
    }

    private fun runAndCollapse(action: () -> Unit) {
        try {
            action()
        } finally {
            panelMode = FloatingPanelMode.Collapsed
        }
    }

    fun collapse() {
        panelMode = FloatingPanelMode.Collapsed
    }

    fun onScale(scale: Float) {
        runAndCollapse { actions.setScale(scale) }
    }

    fun onUndo() {
        runAndCollapse(actions::undo)
    }

    fun onReset() {
        runAndCollapse(actions::reset)
    }

    fun onPan(direction: PanDirection) {
        runAndCollapse { actions.pan(direction) }
    }

    // Exit bypasses runAndCollapse, so the panel mode stays as it was.
    fun onExit() {
        exitAction()
    }

    fun onHome() {
        runAndCollapse { actions.home() }
    }

    fun onZoomIn() {
        runAndCollapse(actions::zoomIn)
    }

    fun onZoomOut() {
        runAndCollapse(actions::zoomOut)
    }

    fun onPrevious() {
        runAndCollapse(actions::undo)
    }

    fun onGestureMode(action: () -> Unit) {
        runAndCollapse(action)
    }

    fun onPanDown(pointerId: Int, point: FloatPoint): Boolean {
        return actions.beginPan(pointerId, point)
    }

    fun onPanMove(pointerId: Int, point: FloatPoint) {
        actions.updatePan(pointerId, point)
    }

    fun onPanUp(pointerId: Int, point: FloatPoint) {
        actions.endPan(pointerId, point)
    }

    fun onPanCancel() {
        actions.cancelPan()
    }

    fun onTouchRead() {
        runAndCollapse(actions::onTouchRead)
    }
}
