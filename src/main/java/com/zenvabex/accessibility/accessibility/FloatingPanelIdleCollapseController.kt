/*
 * Collapses an expanded panel once it has gone FLOATING_PANEL_IDLE_COLLAPSE_DELAY_MILLIS without
 * touch. Mode changes and touch callbacks cancel or restart one pending task from the injected
 * scheduler, and a touch down holds the timer off until the touch ends. After release nothing is
 * scheduled again.
 */
package com.zenvabex.accessibility.accessibility

const val FLOATING_PANEL_IDLE_COLLAPSE_DELAY_MILLIS = 3_000L

/** Schedules automatic collapse only while an expanded panel is genuinely idle. */
class FloatingPanelIdleCollapseController(
    private val scheduler: FloatingPanelIdleCollapseScheduler,
    private val onCollapse: () -> Unit,
) {
    private var expanded = false
    private var touching = false
    private var released = false
    /**
     * Bumped on every cancel; a task checks the value it captured, so a callback that still fires
     * after cancellation does nothing.
     */
    private var generation = 0L
    private var pendingTask: FloatingPanelIdleCollapseTask? = null

    fun onModeChanged(mode: FloatingPanelMode) {
        if (released) return
        expanded = mode == FloatingPanelMode.Expanded
        // A mode change clears any touch in progress, so switching to Expanded starts the timer at
        // once.
        touching = false
        if (expanded) restart() else cancelPending()
    }

    fun onTouchDown() {
        if (!expanded || released) return
        touching = true
        cancelPending()
    }

    fun onTouchActivity() {
        if (!expanded || released) return
        cancelPending()
    }

    fun onTouchEnd() {
        if (!expanded || released) return
        touching = false
        restart()
    }

    /**
     * Stops the timer without restarting it; the next touch end, or a switch to Expanded, starts
     * it again.
     */
    fun pause() {
        touching = false
        cancelPending()
    }

    fun release() {
        released = true
        expanded = false
        touching = false
        cancelPending()
    }

    /**
     * Cancelling first bumps the generation before it is captured and keeps at most one task
     * pending.
     */
    private fun restart() {
        cancelPending()
        if (!expanded || touching || released) return
        val scheduledGeneration = generation
        pendingTask =
            scheduler.schedule(FLOATING_PANEL_IDLE_COLLAPSE_DELAY_MILLIS) {
                if (!released &&
                    expanded &&
                    !touching &&
                    scheduledGeneration == generation
                ) {
                    pendingTask = null
                    onCollapse()
                }
            }
    }

    private fun cancelPending() {
        generation += 1L
        pendingTask?.cancel()
        pendingTask = null
    }
}
