/*
 * Drives AdaptiveDocumentOcr with a fake engine and a fake deadline scheduler that only record
 * what they are given, so each test answers, times out or fails an attempt by hand by calling the
 * stored callbacks. Attempts go Base, Enlarged, then Segmented while a result looks incomplete,
 * and the blocks found along the way are kept. A deadline cancels the running engine job, and the
 * generation check and onFailure decide whether anything is delivered.
 */
package com.zenvabex.accessibility.document

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdaptiveDocumentOcrTest {
    private val launched = mutableListOf<OcrAttempt>()
    private val engineCallbacks = mutableListOf<(Result<List<RecognizedBlock>>) -> Unit>()
    private val cancelledEngineJobs = mutableListOf<OcrAttempt>()
    private val deadlines = mutableListOf<() -> Unit>()
    private val results = mutableListOf<AdaptiveOcrResult>()
    private val failures = mutableListOf<Throwable>()
    /**
     * Read by isGenerationCurrent on each check, so flipping it after start makes that session
     * stale.
     */
    private var current = true

    private val engine = object : DocumentOcrEngine {
        override fun recognize(
            frame: DocumentPageFrame,
            attempt: OcrAttempt,
            callback: (Result<List<RecognizedBlock>>) -> Unit,
        ): CancellableDocumentJob {
            launched += attempt
            engineCallbacks += callback
            // Each returned job records its attempt when cancelled, which is how the timeout test
            // sees the Base job stopped.
            return CancellableDocumentJob { cancelledEngineJobs += attempt }
        }
    }
    private val scheduler = object : OcrDeadlineScheduler {
        override fun schedule(delayMillis: Long, callback: () -> Unit): CancellableDocumentJob {
            deadlines += callback
            // Deadline jobs cancel nothing, so deadlines keeps every callback ever scheduled.
            return CancellableDocumentJob {}
        }
    }

    private fun start() = AdaptiveDocumentOcr(engine, scheduler).recognize(
        frame = DocumentPageFrame(100, 100, emptyList()),
        generation = 1L,
        isGenerationCurrent = { current },
        onFailure = { failures += it },
        callback = { results += it },
    )

    /**
     * Always answers the newest engine request; earlier attempts are reached through
     * engineCallbacks by index.
     */
    private fun answer(vararg blocks: RecognizedBlock) = engineCallbacks.last()(Result.success(blocks.toList()))

    private fun block(text: String, top: Float, bottom: Float) =
        RecognizedBlock(text, NormalizedRectangle(0.1f, top, 0.9f, bottom))

    @Test
    fun aFirstAttemptThatCoversThePageAndEndsItsSentenceIsEnough() {
        start()
        answer(block("제목", 0.05f, 0.1f), block("마지막 문장입니다.", 0.85f, 0.95f))
        assertEquals(listOf(OcrAttempt.Base), launched)
        assertFalse(results.single().isPartial)
        assertEquals(listOf(OcrAttempt.Base), results.single().attempts)
    }

    @Test
    fun missingEdgesOrAnOpenSentenceTryTheNextAttemptAndKeepWhatWasFound() {
        start()
        answer(block("제목", 0.05f, 0.1f))
        assertEquals(listOf(OcrAttempt.Base, OcrAttempt.Enlarged), launched)
        answer(block("끝나지 않은 문장", 0.85f, 0.95f))
        assertEquals(OcrAttempt.Segmented, launched.last())
        answer()
        val result = results.single()
        assertTrue(result.isPartial)
        assertEquals(listOf("제목", "끝나지 않은 문장"), result.blocks.map { it.text })
        // The 0.9 matches the span from 0.05 to 0.95 covered by the two kept blocks.
        assertEquals(OcrCompleteness(0.9f, true, true, false), result.completeness)
    }

    @Test
    fun aTimedOutAttemptIsCancelledAndTheNextOneStarts() {
        start()
        // Firing the only scheduled deadline stands for the Base attempt running out of time.
        deadlines.single()()
        assertEquals(listOf(OcrAttempt.Base), cancelledEngineJobs)
        assertEquals(OcrAttempt.Enlarged, launched.last())
        // The late answer of the timed-out attempt is dropped.
        engineCallbacks.first()(Result.success(listOf(block("늦은 답.", 0.05f, 0.95f))))
        assertTrue(results.isEmpty())
    }

    @Test
    fun outOfMemoryEndsTheSessionThroughOnFailureAndAStaleGenerationDeliversNothing() {
        start()
        // No further attempt is launched after OutOfMemoryError; it goes to onFailure instead of
        // results.
        engineCallbacks.last()(Result.failure(OutOfMemoryError()))
        assertTrue(failures.single() is OutOfMemoryError)
        assertEquals(listOf(OcrAttempt.Base), launched)
        start()
        current = false
        // This answer goes to the second session's request, made after current turned false.
        answer(block("다 읽었습니다.", 0.05f, 0.95f))
        assertTrue(results.isEmpty())
    }
}
