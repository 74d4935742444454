/*
 * Short vibration fired together with each spoken hint and capture.
 */
package com.zenvabex.accessibility.document

interface DocumentCaptureHapticPort {
    fun performShortGuidancePulse()
}
