/*
 * Tests the camera coordinator's rules without a camera. HeldPort records each request and keeps
 * its callback, so the test decides when, and with what, the camera answers. Every callback
 * carries the generation of its request, so answers can be delivered out of order or after release
 * to check they are dropped. The pure helpers for permission mapping, zoom steps and zoom labels
 * are tested alongside, and the exit cleanup is checked against the registry.
 */
package com.zenvabex.accessibility.camera

import androidx.compose.ui.graphics.ImageBitmap
import com.zenvabex.accessibility.exit.WangNuniExitCleanupRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the camera jobs rest on, over a port that holds its callbacks. */
class CameraMagnifierRulesTest {
    /**
     * A frozen frame with no image that counts its releases, to check each frame is released
     * exactly once.
     */
    private class Frame : FrozenFrame {
        var releases = 0
        override val image: ImageBitmap? = null
        override fun release() { releases++ }
    }

    /** Holds each callback with its request's generation, to deliver later. */
    private class HeldPort : CameraMagnifierPort {
        /**
         * Bind callbacks are kept in order, so index 0 answers the first bind.
         */
        val binds = mutableListOf<(CameraBindResult) -> Unit>()
        val bindGenerations = mutableListOf<Long>()
        /**
         * Only the latest snapshot, zoom and torch callbacks are kept, and a later request
         * overwrites the earlier one.
         */
        var snapshot: ((FrozenFrame?) -> Unit)? = null
        val zooms = mutableListOf<Float>()
        var zoomResult: ((CameraCommandResult) -> Unit)? = null
        val torches = mutableListOf<Boolean>()
        var torchResult: ((CameraCommandResult) -> Unit)? = null
        var releases = 0

        override fun bind(generation: Long, callback: (Long, CameraBindResult) -> Unit) {
            bindGenerations += generation
            // The generation is captured now and passed back with the result, as a late camera
            // answer would carry it.
            binds += { result -> callback(generation, result) }
        }
        override fun snapshot(generation: Long, callback: (Long, FrozenFrame?) -> Unit) {
            snapshot = { frame -> callback(generation, frame) }
        }
        override fun setZoomRatio(generation: Long, ratio: Float, callback: (Long, CameraCommandResult) -> Unit) {
            zooms += ratio
            zoomResult = { result -> callback(generation, result) }
        }
        override fun setTorch(generation: Long, enabled: Boolean, callback: (Long, CameraCommandResult) -> Unit) {
            torches += enabled
            torchResult = { result -> callback(generation, result) }
        }
        override fun release() { releases++ }
    }

    /**
     * Starts the coordinator and answers its latest bind with Ready, a 1..4 zoom at 1x and a
     * flash, which yields the Live state.
     */
    private fun liveCoordinator(port: HeldPort, zoom: CameraZoom = CameraZoom(1f, 4f, 1f)) =
        CameraMagnifierCoordinator(port).apply {
            start()
            port.binds.last()(CameraBindResult.Ready(zoom, hasFlash = true))
        }

    @Test
    fun permissionIsGrantedFirstThenAskedThenExplainedThenSentToSettings() {
        // Granted wins whatever the other flags say. Not yet asked gives FirstRequest even with
        // the rationale flag set. After asking, rationale true gives Denied and false gives
        // PermanentlyDenied.
        assertEquals(CameraPermissionState.Granted, mapCameraPermission(granted = true, requestedBefore = false, shouldShowRationale = false))
        assertEquals(CameraPermissionState.FirstRequest, mapCameraPermission(granted = false, requestedBefore = false, shouldShowRationale = true))
        assertEquals(CameraPermissionState.Denied, mapCameraPermission(granted = false, requestedBefore = true, shouldShowRationale = true))
        assertEquals(CameraPermissionState.PermanentlyDenied, mapCameraPermission(granted = false, requestedBefore = true, shouldShowRationale = false))
    }

    @Test
    fun zoomStepsByOneAndAHalfWithinTheCameraRange() {
        // Steps multiply or divide by 1.5 and clamp to the range: 2 × 1.5 = 3, 4 × 1.5 = 6 clamps
        // to 5, and 1.2 / 1.5 = 0.8 clamps to 1.
        assertEquals(3f, nextZoomIn(2f, 1f, 5f))
        assertEquals(5f, nextZoomIn(4f, 1f, 5f))
        assertEquals(1f, nextZoomOut(1.2f, 1f, 5f))
        // A range the camera reports badly collapses to 1x, where neither direction is offered.
        val broken = CameraZoom.normalized(0f, 0.5f, 3f)
        assertEquals(CameraZoom(1f, 1f, 1f), broken)
        assertFalse(broken.canZoomIn || broken.canZoomOut)
        assertEquals("1.5배", formatZoom(1.5f))
        // A NaN zoom is shown as 1.0.
        assertEquals("1.0배", formatZoom(Float.NaN))

        val port = HeldPort()
        val coordinator = liveCoordinator(port)
        coordinator.zoomIn()
        // From 1x, one zoom-in asks the camera for 1.5x.
        assertEquals(listOf(1.5f), port.zooms)
        // The state moves only when the camera confirms.
        assertEquals(1f, (coordinator.state.value as CameraMagnifierUiState.Live).zoom.current)
        port.zoomResult!!(CameraCommandResult.Success)
        assertEquals(1.5f, (coordinator.state.value as CameraMagnifierUiState.Live).zoom.current)
        coordinator.zoomOut()
        // A failed zoom-out leaves the current zoom at 1.5 and sets a message to press again.
        port.zoomResult!!(CameraCommandResult.Failed)
        val failed = coordinator.state.value as CameraMagnifierUiState.Live
        assertEquals(1.5f, failed.zoom.current)
        assertEquals("축소하지 못했습니다. 다시 눌러주세요.", failed.message)

        // At the top of the range no command is sent.
        val atMax = HeldPort()
        // At 4x in a 1..4 range, zoomIn sends nothing.
        liveCoordinator(atMax, CameraZoom(1f, 4f, 4f)).zoomIn()
        assertTrue(atMax.zooms.isEmpty())
    }

    @Test
    fun callbacksOfAnEarlierBindOrAfterReleaseAreDropped() {
        val port = HeldPort()
        val coordinator = CameraMagnifierCoordinator(port)
        coordinator.start()
        coordinator.retry()
        // start and retry each bind with the next generation, starting at 1.
        assertEquals(listOf(1L, 2L), port.bindGenerations)
        // The answer to the outdated first bind is ignored, so the state stays Loading.
        port.binds[0](CameraBindResult.Ready(CameraZoom(1f, 4f, 1f), hasFlash = true))
        assertEquals(CameraMagnifierUiState.Loading, coordinator.state.value)
        // The answer to the current bind applies, giving an Error with its text.
        port.binds[1](CameraBindResult.RearCameraUnavailable)
        assertEquals(CameraMagnifierUiState.Error("후면 카메라를 사용할 수 없습니다."), coordinator.state.value)
        coordinator.retry()
        // The third bind, generation 3, brings the coordinator back to Live for the release checks
        // below.
        port.binds[2](CameraBindResult.Ready(CameraZoom(1f, 4f, 1f), hasFlash = true))

        coordinator.freeze()
        coordinator.toggleTorch()
        // Freeze and torch requests are pending when release runs. Their late answers must then
        // release the frame at once and leave the torch off, and the port is released exactly
        // once.
        coordinator.release()
        val late = Frame()
        port.snapshot!!(late)
        port.torchResult!!(CameraCommandResult.Success)
        assertEquals(1, late.releases)
        assertFalse((coordinator.state.value as CameraMagnifierUiState.Live).torchEnabled)
        assertEquals(1, port.releases)
    }

    @Test
    fun freezeHoldsOneFrameAndReleasingTurnsTheTorchOff() {
        val port = HeldPort()
        val coordinator = liveCoordinator(port)
        // The torch is confirmed on before freezing, and the Frozen state carries that flag.
        coordinator.toggleTorch()
        port.torchResult!!(CameraCommandResult.Success)
        coordinator.freeze()
        val frame = Frame()
        port.snapshot!!(frame)
        val frozen = coordinator.state.value as CameraMagnifierUiState.Frozen
        assertSame(frame, frozen.frame)
        assertTrue(frozen.torchEnabled)

        // Resuming live releases the held frame and keeps the torch on.
        coordinator.resumeLive()
        assertEquals(1, frame.releases)
        assertTrue((coordinator.state.value as CameraMagnifierUiState.Live).torchEnabled)
        // A second release changes nothing: the port sees one torch-off after the earlier on, and
        // one release.
        coordinator.release()
        coordinator.release()
        assertEquals(listOf(true, false), port.torches)
        assertEquals(1, port.releases)
    }

    @Test
    fun cleanupClosesSpeechThenOcrThenCameraOnceAndRetriesAFailure() {
        // The cleanup registers itself with this registry when constructed.
        val registry = WangNuniExitCleanupRegistry()
        val calls = mutableListOf<String>()
        var ocrFails = true
        val failures = mutableListOf<Throwable>()
        val cleanup = CameraRouteExitCleanup(
            registry = registry,
            closeTts = { calls += "tts" },
            closeOcr = {
                calls += "ocr"
                if (ocrFails) error("recognizer busy")
            },
            releaseCamera = { calls += "camera" },
            onFailure = { failures += it },
        )

        // App exit releases the route's work through the registry.
        runCatching { registry.releaseRegisteredWork() }
        // OCR throws, yet the camera release after it still runs, in the order speech, OCR,
        // camera.
        assertEquals(listOf("tts", "ocr", "camera"), calls)
        ocrFails = false
        // Leaving the route afterwards retries only the release that failed.
        cleanup.close()
        // The first close retries only OCR, which now succeeds. The second close adds nothing.
        cleanup.close()
        assertEquals(listOf("tts", "ocr", "camera", "ocr"), calls)
        // onFailure is never called in this sequence.
        assertTrue(failures.isEmpty())

        // A route left before any exit is no longer registered.
        CameraRouteExitCleanup(registry, { calls += "left" }, {}, {}).close()
        registry.releaseRegisteredWork()
        // "left" comes from the close itself, and the registry release that follows runs neither
        // cleanup again.
        assertEquals(listOf("tts", "ocr", "camera", "ocr", "left"), calls)
    }
}
