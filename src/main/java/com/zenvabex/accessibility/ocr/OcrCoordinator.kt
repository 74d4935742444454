/*
 * Runs one OCR attempt at a time as a state flow: Idle, then Capturing while the frame source is
 * asked for a frame, then Processing while the engine reads it, ending in Success, NoTextFound or
 * Error. Each request carries a generation number, and returnToCamera, retry and close bump it so
 * that late frame or result callbacks from earlier requests are ignored. The coordinator holds the
 * frame from onFrame until a result arrives or the flow resets, then closes it. Every state change
 * happens under the instance lock.
 */
package com.zenvabex.accessibility.ocr

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class OcrCoordinator(
    private val frameSource: OcrFrameSource,
    private val engine: OcrEngine,
) : AutoCloseable {
    private val mutableState = MutableStateFlow<OcrUiState>(OcrUiState.Idle)
    val state: StateFlow<OcrUiState> = mutableState.asStateFlow()
    private var generation = 0L
    private var activeFrame: OcrInputFrame? = null
    private var closed = false
    private var defaultTextSize = OcrTextSize.Default

    @Synchronized
    fun updateDefaultTextSize(sp: Int) {
        // An sp value that matches no entry, such as 50, falls back to Default (48), and the new
        // size only affects later Success states.
        defaultTextSize = OcrTextSize.entries.firstOrNull { it.sp == sp } ?: OcrTextSize.Default
    }

    @Synchronized
    fun startRecognition() {
        // Starting only from Idle makes calls during an attempt or while a result is shown do
        // nothing, which is why retry resets first.
        if (closed || mutableState.value != OcrUiState.Idle) return
        val request = ++generation
        mutableState.value = OcrUiState.Capturing
        frameSource.snapshotForOcr(request) { resultGeneration, frame ->
            onFrame(resultGeneration, frame)
        }
    }

    @Synchronized
    internal fun onFrame(
        resultGeneration: Long,
        frame: OcrInputFrame?,
    ) {
        // A stale or cancelled request: the frame is not used, so release it.
        if (closed || resultGeneration != generation || mutableState.value != OcrUiState.Capturing) {
            frame?.close()
            return
        }
        if (frame == null) {
            mutableState.value = OcrUiState.Error(OcrFailure.SnapshotUnavailable)
            return
        }
        activeFrame = frame
        mutableState.value = OcrUiState.Processing
        engine.recognize(frame) { result ->
            onResult(resultGeneration, result)
        }
    }

    @Synchronized
    private fun onResult(
        resultGeneration: Long,
        result: OcrResult,
    ) {
        // A stale result is dropped without touching the frame, because the reset that made it
        // stale has already released it.
        if (closed || resultGeneration != generation) return
        releaseFrame()
        mutableState.value =
            when (result) {
                is OcrResult.Success ->
                    OcrUiState.Success(result.text, defaultTextSize)

                OcrResult.NoTextFound -> OcrUiState.NoTextFound
                is OcrResult.Failure -> OcrUiState.Error(result.reason)
            }
    }

    @Synchronized
    fun returnToCamera() {
        ++generation
        releaseFrame()
        mutableState.value = OcrUiState.Idle
    }

    @Synchronized
    fun retry() {
        returnToCamera()
        startRecognition()
    }

    @Synchronized
    fun increaseTextSize() = resize(true)

    @Synchronized
    fun decreaseTextSize() = resize(false)

    private fun resize(larger: Boolean) {
        // Only a Success state can be resized, and at Small or Large the matching step leaves the
        // size unchanged.
        val success = mutableState.value as? OcrUiState.Success ?: return
        mutableState.value =
            success.copy(
                textSize = if (larger) success.textSize.larger() else success.textSize.smaller(),
            )
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        ++generation
        releaseFrame()
        mutableState.value = OcrUiState.Idle
        engine.close()
    }

    private fun releaseFrame() {
        activeFrame?.close()
        activeFrame = null
    }
}
