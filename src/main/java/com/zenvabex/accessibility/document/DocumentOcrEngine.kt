/*
 * Recognizes text blocks in a page frame, reports a Result through a callback, and returns a
 * cancellable job.
 */
package com.zenvabex.accessibility.document

interface DocumentOcrEngine {
    fun recognize(
        frame: DocumentPageFrame,
        attempt: OcrAttempt,
        callback: (Result<List<RecognizedBlock>>) -> Unit
    ): CancellableDocumentJob
}
