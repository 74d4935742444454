package com.zenvabex.accessibility.accessibility

/**
 * Shows the service's overlay session only while the user has not exited 왕눈이. The session is
 * created when the gate reports a launch and released when it reports an exit, so after an exit
 * the panel stays away until the app is launched again, which builds a fresh session.
 */
internal class WangNuniOverlaySessionController(
    private val gate: WangNuniSessionGate,
    private val createOverlay: () -> WangNuniSessionOverlay,
) {
    private var overlay: WangNuniSessionOverlay? = null
    private var observation: AutoCloseable? = null

    fun connect() {
        if (observation != null) return
        // observe reports the current value at once, then every change.
        observation = gate.observe { exited ->
            if (exited) releaseOverlay() else showOverlay()
        }
    }

    fun hideOverlay() {
        overlay?.hide()
    }

    fun releaseOverlay() {
        // The field is cleared first, so a release that calls back here finds nothing left.
        val current = overlay ?: return
        overlay = null
        current.release()
    }

    fun disconnect() {
        val current = observation
        observation = null
        current?.close()
        releaseOverlay()
    }

    private fun showOverlay() {
        val current = overlay ?: createOverlay().also { overlay = it }
        current.show()
    }
}
