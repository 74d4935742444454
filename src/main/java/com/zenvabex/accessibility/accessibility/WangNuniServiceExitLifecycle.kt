/*
 * Tears down service-held resources on reconnect, unbind and destroy through injected cleanup
 * steps. The current exit coordinator is told first that the speech owner is unavailable. Touch
 * reading, the overlay session, exit speech and settings collection are then closed in that order.
 * Only reconnect keeps the manager connected, and each step is isolated so a failure still lets
 * the rest run.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.exit.WangNuniExitCoordinator

internal class WangNuniServiceExitLifecycle(
    private val currentExit: () -> WangNuniExitCoordinator?,
    private val closeTouchRead: () -> Unit = {},
    private val disconnectOverlaySession: () -> Unit,
    private val closeExitTts: () -> Unit,
    private val cancelSettingsCollection: () -> Unit,
    private val disconnectManager: () -> Unit,
    private val onDisconnectFailure: (Throwable) -> Unit = {},
) {
    // A reconnect keeps the manager connection and releases only the per-session resources.
    fun onReconnect() = disconnectForLifecycle(keepManagerConnected = true)

    fun onUnbind() = disconnectForLifecycle(keepManagerConnected = false)

    fun onDestroy() = disconnectForLifecycle(keepManagerConnected = false)

    private fun disconnectForLifecycle(keepManagerConnected: Boolean) {
        // The coordinator is re-read on each call, and a null one is skipped.
        safely { currentExit()?.onSpeechOwnerUnavailable() }
        safely(closeTouchRead)
        safely(disconnectOverlaySession)
        safely(closeExitTts)
        safely(cancelSettingsCollection)
        if (!keepManagerConnected) safely(disconnectManager)
    }

    // Reports failures without letting them, or a failing reporter, stop the remaining steps.
    private fun safely(action: () -> Unit) {
        try {
            action()
        } catch (error: Throwable) {
            try {
                onDisconnectFailure(error)
            } catch (_: Throwable) {
            }
        }
    }
}
