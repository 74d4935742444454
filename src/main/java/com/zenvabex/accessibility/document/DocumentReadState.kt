/*
 * Models each phase of reading a document aloud as a closed set of states; states after processing
 * carry the document, and Ready, Reading and Paused also carry a sentence position.
 */
package com.zenvabex.accessibility.document

sealed interface DocumentReadState {
    data object ChoosingSource : DocumentReadState

    data class Processing(
        val stage: ProcessingStage,
        val pageIndex: Int? = null,
        val generation: Long
    ) : DocumentReadState

    data class Ready(
        val document: ReadableDocument,
        val currentSentence: Int = 0,
        val isPartial: Boolean = false
    ) : DocumentReadState

    data class Reading(val document: ReadableDocument, val currentSentence: Int) : DocumentReadState
    data class Paused(val document: ReadableDocument, val currentSentence: Int) : DocumentReadState
    data class Completed(val document: ReadableDocument) : DocumentReadState

    /**
     * The partial document may be null, so handlers must cope with an error that carries no
     * content.
     */
    data class RecoverableError(
        val error: DocumentReadError,
        val partial: ReadableDocument?
    ) : DocumentReadState
}
