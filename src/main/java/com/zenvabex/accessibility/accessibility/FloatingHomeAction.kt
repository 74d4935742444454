/*
 * Runs the home sequence in fixed order: stop any pan, reset magnification, speak guidance only
 * when enabled, then call the final callback.
 */
package com.zenvabex.accessibility.accessibility

internal class FloatingHomeAction(
    private val cancelPan: () -> Unit,
    private val resetMagnification: () -> Unit,
    private val speakGuidance: () -> Unit,
    private val openWangNuniHome: () -> Unit
) {
    fun run(guidanceEnabled: Boolean) {
        cancelPan()
        resetMagnification()
        if (guidanceEnabled) {
            speakGuidance()
        }
        openWangNuniHome()
    }
}
