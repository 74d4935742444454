/*
 * Tracks the one attached visibility handle and a count of open camera sessions, shared through
 * the companion instance. attach releases any previous handle and starts a new one in
 * CameraCompact while a camera session is open. enterCameraMode saves the mode on the first
 * session and returns an AutoCloseable whose close ends that session; when the count returns to
 * zero the saved mode is restored. Every method is synchronized on the registry.
 */
package com.zenvabex.accessibility.accessibility

import java.util.concurrent.atomic.AtomicBoolean

internal class FloatingMagnifierVisibilityRegistry {
    private var handle: FloatingMagnifierVisibilityHandle? = null
    /**
     * The number of camera sessions that are still open.
     */
    private var cameraModeCount = 0
    /**
     * The mode saved when the first camera session opens; it is null while no session is open.
     */
    private var modeBeforeCamera: FloatingPanelMode? = null

    @Synchronized
    fun attach(newHandle: FloatingMagnifierVisibilityHandle) {
        if (handle === newHandle) return
        handle?.release()
        handle = newHandle
        // A handle attached during a camera session starts compact, while the mode saved from the
        // earlier handle is kept for the restore.
        if (cameraModeCount > 0) {
            newHandle.panelMode = FloatingPanelMode.CameraCompact
        }
        newHandle.show()
    }

    @Synchronized
    fun detach(expected: FloatingMagnifierVisibilityHandle) {
        // Ignores a stale handle, so detaching an old handle after a new one was attached leaves
        // the new one in place.
        if (handle !== expected) return
        handle = null
        expected.release()
    }

    // Nested camera sessions share one saved mode; it is restored when the last one closes.
    @Synchronized
    fun enterCameraMode(): AutoCloseable {
        if (cameraModeCount == 0) {
            modeBeforeCamera = handle?.panelMode ?: FloatingPanelMode.Collapsed
            handle?.panelMode = FloatingPanelMode.CameraCompact
        }
        cameraModeCount += 1
        // The flag makes close idempotent: closing the same token twice decrements the count only
        // once.
        val closed = AtomicBoolean(false)
        return AutoCloseable {
            if (closed.compareAndSet(false, true)) {
                leaveCameraMode()
            }
        }
    }

    @Synchronized
    private fun leaveCameraMode() {
        // Never lets the count drop below zero.
        if (cameraModeCount == 0) return
        cameraModeCount -= 1
        if (cameraModeCount == 0) {
            val restoreMode = modeBeforeCamera ?: FloatingPanelMode.Collapsed
            modeBeforeCamera = null
            handle?.panelMode = restoreMode
        }
    }

    companion object {
        val instance: FloatingMagnifierVisibilityRegistry = FloatingMagnifierVisibilityRegistry()
    }
}
