/*
 * Checks DocumentCaptureCoordinator's automatic and manual capture rules against a settable clock,
 * counting camera shots, spoken guidance and haptic pulses through small lambdas and port objects.
 * Also covers DocumentCameraVolumeKeyPolicy, which decides whether a hardware volume key press is
 * taken by the camera.
 */
package com.zenvabex.accessibility.document

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DocumentCaptureRulesTest {
    private var now = 0L
    private var captures = 0
    private var pulses = 0
    private val spoken = mutableListOf<String>()
    private val coordinator = DocumentCaptureCoordinator(
        camera = { captures++ },
        clock = { now },
        guidance = object : DocumentCaptureGuidancePort {
            override fun announce(message: String) {
                spoken += message
            }
        },
        haptics = object : DocumentCaptureHapticPort {
            override fun performShortGuidancePulse() {
                pulses++
            }
        },
    )

    @Test
    fun onlyAVolumeKeyPressWhileTheCameraHasFocusIsTaken() {
        // Only the call with both flags true and ACTION_DOWN is consumed; key-up or either flag
        // false passes the key on.
        assertTrue(DocumentCameraVolumeKeyPolicy.consume(true, KeyEvent.ACTION_DOWN, true))
        assertFalse(DocumentCameraVolumeKeyPolicy.consume(false, KeyEvent.ACTION_DOWN, true))
        assertFalse(DocumentCameraVolumeKeyPolicy.consume(true, KeyEvent.ACTION_UP, true))
        assertFalse(DocumentCameraVolumeKeyPolicy.consume(true, KeyEvent.ACTION_DOWN, false))
    }

    @Test
    fun aSteadyReadyFrameCapturesAfterTwoSecondsOncePerGeneration() {
        now = 1_000
        coordinator.onAssessment(DocumentFrameAssessment.Ready)
        now = 2_999
        coordinator.onAssessment(DocumentFrameAssessment.Ready)
        // At 2,999 ms the frame has been Ready for 1,999 ms, one short of the two seconds that
        // tick needs at 3,000.
        coordinator.tick()
        assertEquals(0, captures)
        now = 3_000
        coordinator.tick()
        assertEquals(1, captures)
        assertEquals(listOf("촬영합니다"), spoken)
        // A second capture in the same generation is refused until startNewGeneration.
        assertFalse(coordinator.onHardwareVolumeKey())
        coordinator.startNewGeneration()
        assertTrue(coordinator.onHardwareVolumeKey())
        assertEquals(2, captures)
    }

    @Test
    fun guidanceSpeaksAtMostEveryTwoSecondsAndAStreakBreaksOnPauseOrLostPermission() {
        coordinator.onAssessment(DocumentFrameAssessment.TooDark)
        now = 1_999
        coordinator.onAssessment(DocumentFrameAssessment.EdgeClipped(DocumentEdge.Left))
        now = 2_000
        // The edge message at 1,999 ms is dropped, 1 ms inside the two-second gap after the first
        // message at 0; the same message at 2,000 is spoken, and one pulse comes with each spoken
        // message.
        coordinator.onAssessment(DocumentFrameAssessment.EdgeClipped(DocumentEdge.Left))
        assertEquals(listOf("조금 더 밝은 곳으로 옮겨 주세요", "문서의 왼쪽 끝이 보이게 맞춰 주세요"), spoken)
        assertEquals(2, pulses)

        coordinator.onAssessment(DocumentFrameAssessment.Ready)
        coordinator.setPaused(true)
        coordinator.setPaused(false)
        now = 10_000
        // Pausing broke the Ready streak and no Ready came after resuming, so even eight seconds
        // later tick does not capture.
        coordinator.tick()
        assertEquals(0, captures)
        // A paused reader still captures by hand; without permission nothing captures.
        coordinator.setPaused(true)
        assertTrue(coordinator.captureNow())
        coordinator.startNewGeneration()
        coordinator.setPermissionGranted(false)
        assertFalse(coordinator.captureNow())
    }
}
