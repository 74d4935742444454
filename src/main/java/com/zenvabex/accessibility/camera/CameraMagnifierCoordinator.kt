/*
 * Drives the magnifier's UI state through Loading, Live, Frozen and Error by sending commands
 * through the port and applying its asynchronous callbacks. Every command is tagged with the
 * current generation. beginBinding and release increment it, and accepts drops any callback whose
 * generation no longer matches, so results from an old bind or arriving after release cannot
 * change state. Each public command and each result callback is synchronized on the instance,
 * which serializes transitions. Zoom, freeze and torch act only in Live or Frozen, which only a
 * Ready bind result produces, and release is final.
 */
package com.zenvabex.accessibility.camera

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CameraMagnifierCoordinator(
    private val port: CameraMagnifierPort,
) {
    private val mutableState = MutableStateFlow<CameraMagnifierUiState>(CameraMagnifierUiState.Loading)
    val state: StateFlow<CameraMagnifierUiState> = mutableState.asStateFlow()

    /**
     * Compared against each callback's tag so that superseded results are discarded.
     */
    private var generation = 0L
    private var started = false
    private var released = false

    @Synchronized
    fun start() {
        // A second start, or a start after release, does nothing; retry is the way to rebind.
        if (released || started) return
        started = true
        beginBinding()
    }

    @Synchronized
    fun retry() {
        if (released) return
        // These must run before beginBinding, because it replaces the state with Loading, which
        // would lose the frame to release and the torch flag that is checked.
        releaseFrozenFrame()
        turnOffTorchForCleanup()
        started = true
        beginBinding()
    }

    @Synchronized
    fun zoomIn() = requestZoom(zoomingIn = true)

    @Synchronized
    fun zoomOut() = requestZoom(zoomingIn = false)

    @Synchronized
    fun freeze() {
        // Only a Live screen can be frozen, and the snapshot is tagged with the generation at
        // request time.
        if (released || mutableState.value !is CameraMagnifierUiState.Live) return
        val requestGeneration = generation
        port.snapshot(requestGeneration) { commandGeneration, frame ->
            onSnapshot(commandGeneration, frame)
        }
    }

    @Synchronized
    fun resumeLive() {
        // Frees the frozen bitmap before going back to Live, keeping zoom and torch but not
        // passing on any message.
        val frozen = mutableState.value as? CameraMagnifierUiState.Frozen ?: return
        frozen.frame.release()
        mutableState.value = CameraMagnifierUiState.Live(
            zoom = frozen.zoom,
            hasFlash = frozen.hasFlash,
            torchEnabled = frozen.torchEnabled,
        )
    }

    @Synchronized
    fun toggleTorch() {
        val current = mutableState.value
        val live = current as? CameraMagnifierUiState.Live
        val frozen = current as? CameraMagnifierUiState.Frozen
        // Returns unless the state is Live or Frozen, taking hasFlash from whichever one matches.
        val hasFlash = live?.hasFlash ?: frozen?.hasFlash ?: return
        if (released || !hasFlash) return

        // The torch can also be toggled while frozen; requested is captured so the callback can
        // record the intended state.
        val currentlyEnabled = live?.torchEnabled ?: requireNotNull(frozen).torchEnabled
        val requested = !currentlyEnabled
        val requestGeneration = generation
        port.setTorch(requestGeneration, requested) { commandGeneration, result ->
            onTorchResult(commandGeneration, requested, result)
        }
    }

    @Synchronized
    fun release() {
        if (released) return
        released = true
        // Together with released, this makes accepts reject every callback still in flight.
        generation += 1L
        releaseFrozenFrame()
        turnOffTorchForCleanup()
        port.release()
    }

    private fun beginBinding() {
        // A new generation supersedes callbacks from any earlier bind or command, and the screen
        // shows Loading until the port answers.
        generation += 1L
        val requestGeneration = generation
        mutableState.value = CameraMagnifierUiState.Loading
        port.bind(requestGeneration) { commandGeneration, result ->
            onBindResult(commandGeneration, result)
        }
    }

    @Synchronized
    private fun onBindResult(commandGeneration: Long, result: CameraBindResult) {
        if (!accepts(commandGeneration)) return
        mutableState.value = when (result) {
            is CameraBindResult.Ready -> CameraMagnifierUiState.Live(
                zoom = CameraZoom.normalized(result.zoom.min, result.zoom.max, result.zoom.current),
                hasFlash = result.hasFlash,
                torchEnabled = false,
            )
            CameraBindResult.RearCameraUnavailable -> CameraMagnifierUiState.Error(
                "후면 카메라를 사용할 수 없습니다.",
            )
            CameraBindResult.Failed -> CameraMagnifierUiState.Error(
                "카메라를 사용할 수 없습니다.",
            )
        }
    }

    /**
     * Not synchronized itself; it is reached only through the synchronized zoomIn and zoomOut.
     */
    private fun requestZoom(zoomingIn: Boolean) {
        val live = mutableState.value as? CameraMagnifierUiState.Live ?: return
        if (released) return
        val targetZoom = if (zoomingIn) {
            nextZoomIn(live.zoom.current, live.zoom.min, live.zoom.max)
        } else {
            nextZoomOut(live.zoom.current, live.zoom.min, live.zoom.max)
        }
        // Skips the port call when clamping leaves the ratio unchanged, as when zooming in at the
        // range maximum.
        if (targetZoom == live.zoom.current) return
        val requestGeneration = generation
        port.setZoomRatio(requestGeneration, targetZoom) { commandGeneration, result ->
            onZoomResult(commandGeneration, targetZoom, zoomingIn, result)
        }
    }

    @Synchronized
    private fun onZoomResult(
        commandGeneration: Long,
        targetZoom: Float,
        zoomingIn: Boolean,
        result: CameraCommandResult,
    ) {
        if (!accepts(commandGeneration)) return
        // Ignores the result if the screen is no longer Live; on success it stores the target
        // captured at request time, not a value read back from the camera.
        val live = mutableState.value as? CameraMagnifierUiState.Live ?: return
        mutableState.value = when (result) {
            CameraCommandResult.Success -> live.copy(
                zoom = CameraZoom.normalized(live.zoom.min, live.zoom.max, targetZoom),
                message = null,
            )
            // On failure the zoom stays unchanged and a retry message is set that depends on the
            // direction.
            CameraCommandResult.Failed -> live.copy(
                message = if (zoomingIn) {
                    "확대하지 못했습니다. 다시 눌러주세요."
                } else {
                    "축소하지 못했습니다. 다시 눌러주세요."
                },
            )
        }
    }

    @Synchronized
    private fun onSnapshot(commandGeneration: Long, frame: FrozenFrame?) {
        // A stale or unwanted frame is released here because no state will own it.
        if (!accepts(commandGeneration)) {
            frame?.release()
            return
        }
        val live = mutableState.value as? CameraMagnifierUiState.Live
        if (live == null) {
            frame?.release()
            return
        }
        // A null frame means the capture failed, so the screen stays Live with a retry message.
        mutableState.value = if (frame == null) {
            live.copy(message = "화면을 정지하지 못했습니다. 다시 눌러주세요.")
        } else {
            // From here the Frozen state owns the frame; resumeLive, retry or release frees it.
            CameraMagnifierUiState.Frozen(
                zoom = live.zoom,
                hasFlash = live.hasFlash,
                torchEnabled = live.torchEnabled,
                frame = frame,
            )
        }
    }

    @Synchronized
    private fun onTorchResult(
        commandGeneration: Long,
        requested: Boolean,
        result: CameraCommandResult,
    ) {
        if (!accepts(commandGeneration)) return
        // Torch results apply in both Live and Frozen; in any other state the current value is
        // written back unchanged.
        mutableState.value = when (val current = mutableState.value) {
            is CameraMagnifierUiState.Live -> when (result) {
                CameraCommandResult.Success -> current.copy(torchEnabled = requested, message = null)
                CameraCommandResult.Failed -> current.copy(message = torchFailureMessage(requested))
            }
            is CameraMagnifierUiState.Frozen -> when (result) {
                CameraCommandResult.Success -> current.copy(torchEnabled = requested, message = null)
                CameraCommandResult.Failed -> current.copy(message = torchFailureMessage(requested))
            }
            else -> mutableState.value
        }
    }

    /**
     * Only a Frozen state holds a frame; other states have nothing to free.
     */
    private fun releaseFrozenFrame() {
        (mutableState.value as? CameraMagnifierUiState.Frozen)?.frame?.release()
    }

    private fun turnOffTorchForCleanup() {
        val wasOn = when (val current = mutableState.value) {
            is CameraMagnifierUiState.Live -> current.torchEnabled
            is CameraMagnifierUiState.Frozen -> current.torchEnabled
            else -> false
        }
        if (wasOn) {
            // The callback is ignored, so the state's torchEnabled flag is not updated by this
            // request.
            port.setTorch(generation, false) { _, _ -> }
        }
    }

    // Ignores callbacks from superseded requests or arriving after release.
    private fun accepts(commandGeneration: Long): Boolean =
        !released && commandGeneration == generation

    private fun torchFailureMessage(requested: Boolean): String =
        if (requested) "손전등을 켜지 못했습니다. 다시 눌러주세요." else "손전등을 끄지 못했습니다. 다시 눌러주세요."
}
