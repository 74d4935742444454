/*
 * Outcome of processing: a ready document that may be partial, or an error that may carry whatever
 * document was read.
 */
package com.zenvabex.accessibility.document

sealed interface DocumentProcessResult {
    data class Ready(val document: ReadableDocument, val isPartial: Boolean = false) : DocumentProcessResult
    data class Failed(val error: DocumentReadError, val partial: ReadableDocument? = null) : DocumentProcessResult
}
