package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.TouchReadState

/**
 * Moves the floating panel out of the way of a touch-read session: collapsed while the selection
 * overlay waits for a tap, hidden while the tapped region is read, so no capture shows it, and
 * shown again shortly after.
 */
internal class WangNuniTouchReadPanelVisibilityOwner(
    private val hide: () -> Unit,
    private val suspendPanelActions: () -> Unit,
    private val restore: () -> Unit,
    private val restoreScheduler: WangNuniPanelRestoreScheduler,
) : AutoCloseable {
    private var hidden = false
    private var pendingRestore: AutoCloseable? = null
    private var closed = false

    fun onState(state: TouchReadState) {
        if (closed) return
        when (state) {
            TouchReadState.Selecting -> {
                cancelRestore()
                suspendPanelActions()
            }
            TouchReadState.Resolving -> {
                cancelRestore()
                if (!hidden) {
                    hidden = true
                    hide()
                }
            }
            // Prompting and Stopping are passing states; the panel waits for the next one.
            TouchReadState.Prompting, TouchReadState.Stopping -> Unit
            TouchReadState.Speaking,
            TouchReadState.Idle,
            is TouchReadState.Error,
            is TouchReadState.Unavailable,
            -> scheduleRestore()
        }
    }

    private fun scheduleRestore() {
        if (!hidden || pendingRestore != null) return
        pendingRestore = restoreScheduler.schedule(RESTORE_DELAY_MILLIS) {
            pendingRestore = null
            if (!closed && hidden) {
                hidden = false
                restore()
            }
        }
    }

    private fun cancelRestore() {
        val pending = pendingRestore
        pendingRestore = null
        pending?.close()
    }

    /** Drops a pending restore; the panel's own owner decides what becomes of it. */
    override fun close() {
        closed = true
        cancelRestore()
    }

    private companion object {
        // Long enough that a read ending and the next one starting do not make the panel flicker.
        const val RESTORE_DELAY_MILLIS = 300L
    }
}
