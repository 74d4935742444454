/*
 * These tests drive OcrCoordinator with a frame source and an engine that only store their
 * callbacks. The test calls snapshots.last() or recognitions.last() by hand to step through the
 * states, or keeps an older callback to deliver a late frame or result after a retake. Frame
 * records whether the coordinator closed it.
 */
package com.zenvabex.accessibility.ocr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The OCR states and text sizes, over a frame source and an engine that hold their callbacks. */
class OcrCoordinatorRulesTest {
    /**
     * access() always returns Closed. The coordinator rules never read pixels, and the Korean
     * engine reports such a frame as InvalidInput.
     */
    private class Frame(override val sourceId: Long) : OcrInputFrame {
        override var closed = false
        override fun access(): OcrFrameAccess = OcrFrameAccess.Closed
        override fun close() { closed = true }
    }

    private val snapshots = mutableListOf<(OcrInputFrame?) -> Unit>()
    private val recognitions = mutableListOf<(OcrResult) -> Unit>()
    private var engineClosed = false
    private val coordinator = OcrCoordinator(
        frameSource = { generation, callback -> snapshots += { frame -> callback(generation, frame) } },
        engine = object : OcrEngine {
            override fun recognize(frame: OcrInputFrame, callback: (OcrResult) -> Unit) { recognitions += callback }
            override fun close() { engineClosed = true }
        },
    )

    @Test
    fun recognitionMovesFromCapturingThroughProcessingToItsResult() {
        coordinator.startRecognition()
        assertEquals(OcrUiState.Capturing, coordinator.state.value)
        // A null frame means no snapshot, which gives Error(SnapshotUnavailable).
        snapshots.last()(null)
        assertEquals(OcrUiState.Error(OcrFailure.SnapshotUnavailable), coordinator.state.value)

        coordinator.retry()
        val frame = Frame(2)
        snapshots.last()(frame)
        assertEquals(OcrUiState.Processing, coordinator.state.value)
        // Text made only of whitespace gives NoTextFound, and the frame is closed once recognition
        // has answered.
        recognitions.last()(OcrResult.fromRawText("  \n\t "))
        assertEquals(OcrUiState.NoTextFound, coordinator.state.value)
        assertTrue(frame.closed)

        coordinator.returnToCamera()
        coordinator.startRecognition()
        snapshots.last()(Frame(4))
        recognitions.last()(OcrResult.Failure(OcrFailure.RecognitionFailed))
        assertEquals(OcrUiState.Error(OcrFailure.RecognitionFailed), coordinator.state.value)

        // close shuts the engine and resets the state to Idle.
        coordinator.close()
        assertTrue(engineClosed)
        assertEquals(OcrUiState.Idle, coordinator.state.value)
    }

    @Test
    fun textStartsAtTheSettingsSizeAndStepsBetweenSmallAndLarge() {
        // The settings value 40 maps to Small.
        coordinator.updateDefaultTextSize(40)
        coordinator.startRecognition()
        snapshots.last()(Frame(1))
        // The raw text is trimmed and inner runs of spaces collapse to one. "\r\n" becomes "\n",
        // and three line breaks shrink to one blank line, which gives "약 봉지\n\n하루 세 번".
        recognitions.last()(OcrResult.fromRawText("  약  봉지 \r\n\r\n\r\n 하루 세 번"))
        assertEquals(OcrUiState.Success("약 봉지\n\n하루 세 번", OcrTextSize.Small), coordinator.state.value)
        // Small is the lowest size, so decreasing leaves it unchanged.
        coordinator.decreaseTextSize()
        assertEquals(OcrTextSize.Small, (coordinator.state.value as OcrUiState.Success).textSize)
        // Three steps up from Small stop at Large, the highest size.
        repeat(3) { coordinator.increaseTextSize() }
        assertEquals(OcrTextSize.Large, (coordinator.state.value as OcrUiState.Success).textSize)

        // A size the list does not hold falls back to the default one.
        coordinator.updateDefaultTextSize(50)
        // The settings value 50 is not in the list, so the next result starts at Default.
        coordinator.returnToCamera()
        coordinator.startRecognition()
        snapshots.last()(Frame(3))
        recognitions.last()(OcrResult.Success("다시"))
        assertEquals(OcrUiState.Success("다시", OcrTextSize.Default), coordinator.state.value)
    }

    @Test
    fun retakingDropsTheLateFrameAndResultAndRecognitionWorksAgain() {
        coordinator.startRecognition()
        // The capture callback is kept from before the retake. Called afterwards, it has its frame
        // closed, and the state stays Idle.
        val lateSnapshot = snapshots.last()
        coordinator.returnToCamera()
        val lateFrame = Frame(1)
        lateSnapshot(lateFrame)
        assertTrue(lateFrame.closed)
        assertEquals(OcrUiState.Idle, coordinator.state.value)

        coordinator.startRecognition()
        val heldFrame = Frame(3)
        snapshots.last()(heldFrame)
        val lateResult = recognitions.last()
        // Retaking while the engine holds a frame closes that frame, and the later result is
        // ignored.
        coordinator.returnToCamera()
        assertTrue(heldFrame.closed)
        lateResult(OcrResult.Success("늦은 글자"))
        assertEquals(OcrUiState.Idle, coordinator.state.value)

        // After both late deliveries have been dropped, a fresh request still reaches Success.
        coordinator.startRecognition()
        snapshots.last()(Frame(5))
        recognitions.last()(OcrResult.Success("새 글자"))
        assertEquals("새 글자", (coordinator.state.value as OcrUiState.Success).text)
    }

    @Test
    fun theKoreanEngineReportsAClosedFrameAsInvalidAndAClosedEngineAsFailed() {
        // The real engine answers here before recognize returns. A Closed frame gives
        // InvalidInput, and any call after close gives RecognitionFailed.
        val engine = createKoreanOcrEngine()
        val results = mutableListOf<OcrResult>()
        engine.recognize(Frame(1)) { results += it }
        engine.close()
        engine.recognize(Frame(2)) { results += it }
        assertEquals(
            listOf(OcrResult.Failure(OcrFailure.InvalidInput), OcrResult.Failure(OcrFailure.RecognitionFailed)),
            results,
        )
    }
}
