/*
 * Turns a stream of per-frame assessments into camera captures for a user guided by speech and
 * vibration. A Ready assessment starts a stability timer, and each periodic tick() captures once
 * Ready has held for stableMillis. Any other assessment resets the timer and speaks a hint,
 * limited to one every guidanceIntervalMillis. captureNow also serves manual triggers such as the
 * volume key. After a capture is requested or a frame accepted, all further captures are blocked
 * until startNewGeneration clears those flags, and pausing, backgrounding or losing permission
 * drops any running timer.
 */
package com.zenvabex.accessibility.document

/** Decides when a stable, well-framed camera frame should be captured automatically. */
class DocumentCaptureCoordinator(
    private val camera: DocumentCameraCapturePort,
    private val clock: DocumentCaptureClock,
    private val guidance: DocumentCaptureGuidancePort,
    private val haptics: DocumentCaptureHapticPort,
    private val stableMillis: Long = 2_000L,
    private val guidanceIntervalMillis: Long = 2_000L,
) {
    /**
     * Clock reading at the first Ready of an unbroken Ready run, or null when no run is in
     * progress; every state change that blocks capture clears it so an old run cannot fire later.
     */
    private var readySinceMillis: Long? = null
    /**
     * Stays null until the first hint, so the first hint is never throttled.
     */
    private var lastGuidanceAtMillis: Long? = null
    /**
     * Either this flag or frameAccepted blocks every capture, manual ones included, until
     * startNewGeneration runs.
     */
    private var captureRequested = false
    private var frameAccepted = false
    private var foreground = true
    private var paused = false
    private var permissionGranted = true

    /**
     * Later Ready assessments keep the original start time, so stability is measured from the
     * first Ready in the run.
     */
    fun onAssessment(assessment: DocumentFrameAssessment) {
        // While auto capture is blocked, no hint is spoken and the run is discarded.
        if (!canAutoCapture()) {
            readySinceMillis = null
            return
        }
        if (assessment == DocumentFrameAssessment.Ready) {
            if (readySinceMillis == null) readySinceMillis = clock.elapsedRealtimeMillis()
        } else {
            readySinceMillis = null
            announceBounded(guidanceMessage(assessment))
        }
    }

    /**
     * Captures happen only here, never inside onAssessment. For example, with Ready first seen at
     * 1000 and stableMillis 2000, a tick at 2999 does nothing and a tick at 3000 captures.
     */
    fun tick() {
        val readySince = readySinceMillis ?: return
        if (canAutoCapture() && clock.elapsedRealtimeMillis() - readySince >= stableMillis) captureNow()
    }

    /**
     * Returns false without side effects when permission is missing or a capture is already
     * pending or accepted; unlike auto capture it ignores pause and foreground. captureRequested
     * is set before the camera call so a repeated trigger is rejected.
     */
    fun captureNow(): Boolean {
        if (!canCapture()) return false
        captureRequested = true
        readySinceMillis = null
        haptics.performShortGuidancePulse()
        guidance.announce(CAPTURE_ANNOUNCEMENT)
        camera.capture()
        return true
    }

    fun onHardwareVolumeKey(): Boolean = captureNow()

    fun onFrameAccepted() {
        frameAccepted = true
        readySinceMillis = null
    }

    /**
     * lastGuidanceAtMillis is not reset, so hint throttling carries over into the new generation.
     */
    fun startNewGeneration() {
        captureRequested = false
        frameAccepted = false
        readySinceMillis = null
    }

    /**
     * Unpausing does not restart the timer; a fresh Ready assessment must arrive first.
     */
    fun setPaused(value: Boolean) {
        paused = value
        if (value) readySinceMillis = null
    }

    fun setForeground(value: Boolean) {
        foreground = value
        if (!value) readySinceMillis = null
    }

    fun setPermissionGranted(value: Boolean) {
        permissionGranted = value
        if (!value) readySinceMillis = null
    }

    private fun canAutoCapture() = canCapture() && foreground && !paused
    private fun canCapture() = permissionGranted && !captureRequested && !frameAccepted

    // Speaks guidance at most once per guidanceIntervalMillis.
    private fun announceBounded(message: String) {
        val now = clock.elapsedRealtimeMillis()
        val last = lastGuidanceAtMillis
        // With an interval of 2000 and the last hint at 5000, a hint at 6999 is dropped and one at
        // 7000 is spoken; the vibration is throttled with it.
        if (last != null && now - last < guidanceIntervalMillis) return
        haptics.performShortGuidancePulse()
        guidance.announce(message)
        lastGuidanceAtMillis = now
    }

    /**
     * Each clipped side has its own message; the when has no else branch, so a new assessment
     * subtype or edge will not compile until it gets a message.
     */
    private fun guidanceMessage(assessment: DocumentFrameAssessment): String = when (assessment) {
        DocumentFrameAssessment.TooFar -> "문서에 조금 더 가까이 가세요"
        DocumentFrameAssessment.TooDark -> "조금 더 밝은 곳으로 옮겨 주세요"
        DocumentFrameAssessment.Moving -> "휴대폰을 잠시 고정해 주세요"
        is DocumentFrameAssessment.EdgeClipped -> when (assessment.side) {
            DocumentEdge.Left -> "문서의 왼쪽 끝이 보이게 맞춰 주세요"
            DocumentEdge.Top -> "문서의 위쪽 끝이 보이게 맞춰 주세요"
            DocumentEdge.Right -> "문서의 오른쪽 끝이 보이게 맞춰 주세요"
            DocumentEdge.Bottom -> "문서의 아래쪽 끝이 보이게 맞춰 주세요"
        }
        DocumentFrameAssessment.Ready -> "문서가 잘 보입니다"
    }

    private companion object {
        const val CAPTURE_ANNOUNCEMENT = "촬영합니다"
    }
}
