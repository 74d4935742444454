/*
 * Turns a document input into a result delivered by callback, and returns a cancellable job.
 */
package com.zenvabex.accessibility.document

interface DocumentPipeline {
    fun process(input: DocumentInput, callback: (DocumentProcessResult) -> Unit): CancellableDocumentJob
}
