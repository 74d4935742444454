/*
 * Runs DocumentReadCoordinator over a fake pipeline that stores each callback and records
 * cancelled jobs by their index in callbacks. Tests invoke stored callbacks late to show that only
 * the newest open's result reaches state, and that cancel, a reported error or close makes a
 * pending result stale.
 */
package com.zenvabex.accessibility.document

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DocumentReadCoordinatorTest {
    private val callbacks = mutableListOf<(DocumentProcessResult) -> Unit>()
    private val cancelled = mutableListOf<Int>()
    private var failOnStart = false
    private val pipeline = object : DocumentPipeline {
        override fun process(input: DocumentInput, callback: (DocumentProcessResult) -> Unit): CancellableDocumentJob {
            // Throwing here stands for a pipeline that cannot start; the coordinator reports it as
            // OcrUnavailable.
            if (failOnStart) throw IllegalStateException("no OCR")
            callbacks += callback
            val index = callbacks.lastIndex
            // The index is captured per job, so each cancellation names the job it belongs to.
            return CancellableDocumentJob { cancelled += index }
        }
    }
    private val coordinator = DocumentReadCoordinator(pipeline)
    private val document = ReadableDocument(
        "doc", "제목", listOf(DocumentPage(0, emptyList())),
        listOf(DocumentSentence("s0", "하나.", "하나.", 0), DocumentSentence("s1", "둘.", "둘.", 0)),
    )

    @Test
    fun aNewerOpenCancelsTheOlderJobAndItsLateResultIsDropped() {
        coordinator.open(DocumentInput.Pdf("content://a"))
        // The first open carries generation 1L and no document yet.
        assertEquals(DocumentReadState.Processing(ProcessingStage.Loading, null, 1L), coordinator.state.value)
        coordinator.open(DocumentInput.Image("content://b"))
        assertEquals(listOf(0), cancelled)
        callbacks[0](DocumentProcessResult.Failed(DocumentReadError.CorruptPdf))
        // The stale CorruptPdf failure leaves state Processing.
        assertTrue(coordinator.state.value is DocumentReadState.Processing)
        callbacks[1](DocumentProcessResult.Ready(document, isPartial = true))
        assertEquals(DocumentReadState.Ready(document, isPartial = true), coordinator.state.value)
    }

    @Test
    fun cancelReportedErrorsAndCloseEachStopALateResult() {
        coordinator.open(DocumentInput.Camera("shot"))
        coordinator.cancelProcessing()
        callbacks[0](DocumentProcessResult.Ready(document))
        assertEquals(DocumentReadState.ChoosingSource, coordinator.state.value)

        coordinator.open(DocumentInput.Camera("shot 2"))
        coordinator.reportRecoverableError(DocumentReadError.TooDark)
        callbacks[1](DocumentProcessResult.Ready(document))
        assertEquals(DocumentReadState.RecoverableError(DocumentReadError.TooDark, null), coordinator.state.value)

        coordinator.close()
        coordinator.open(DocumentInput.Camera("shot 3"))
        // After close an open starts no pipeline job, so callbacks still holds the two earlier
        // ones and state stays ChoosingSource.
        assertEquals(2, callbacks.size)
        assertEquals(DocumentReadState.ChoosingSource, coordinator.state.value)
    }

    @Test
    fun aPipelineThatFailsToStartIsReportedAndSentenceMovesStayInRange() {
        failOnStart = true
        coordinator.open(DocumentInput.Pdf("content://a"))
        assertEquals(DocumentReadState.RecoverableError(DocumentReadError.OcrUnavailable, null), coordinator.state.value)

        failOnStart = false
        coordinator.open(DocumentInput.Pdf("content://a"))
        callbacks.single()(DocumentProcessResult.Ready(document))
        coordinator.moveToSentence(1)
        // With two sentences only indices 0 and 1 exist, so moving to 5 is ignored and the reader
        // stays on 1.
        coordinator.moveToSentence(5)
        assertEquals(DocumentReadState.Ready(document, currentSentence = 1), coordinator.state.value)
    }
}
