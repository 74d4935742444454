/*
 * Runs one document-reading session. `open` starts a pipeline job and publishes `Loading`, while
 * `show` and `moveToSentence` set reading states directly, and `cancelProcessing` or `close`
 * return to `ChoosingSource`. A generation counter kept under a single lock ties each pipeline
 * callback to the request that started it. Callbacks that arrive after a newer `open`, `show`,
 * cancel or close are therefore discarded. Jobs are always cancelled outside the lock.
 */
package com.zenvabex.accessibility.document

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DocumentReadCoordinator(
    private val pipeline: DocumentPipeline
) : AutoCloseable {

    /**
     * It is written only while holding `lock`, so each generation check and the state change it
     * guards happen as one step.
     */
    private val mutableState = MutableStateFlow<DocumentReadState>(DocumentReadState.ChoosingSource)

    private val lock = Any()

    // Bumped on every open, cancel and close so that results from superseded jobs are ignored.
    private var generation: Long = 0

    /**
     * This is the job of the latest `open`. It is stored by `attachJob` only after `process`
     * returns, and it is cleared when a result arrives or a newer request takes over.
     */
    private var activeJob: CancellableDocumentJob? = null

    /**
     * Once this is true, `open`, `show`, `reportRecoverableError` and both callbacks return
     * without effect, but `cancelProcessing` and `close` still run.
     */
    private var closed = false

    val state: StateFlow<DocumentReadState> = mutableState.asStateFlow()

    fun open(input: DocumentInput) {
        // Bumping the generation, taking the old job and publishing `Loading` in one locked step
        // makes any later callback from the old job fail its generation check.
        val request = synchronized(lock) {
            if (closed) return

            generation += 1
            val request = StartRequest(
                generation = generation,
                previousJob = activeJob
            )
            activeJob = null

            mutableState.value = DocumentReadState.Processing(
                stage = ProcessingStage.Loading,
                generation = request.generation
            )
            request
        }

        // The old job is cancelled after the lock is released, so a slow cancel never blocks other
        // callers waiting on the lock.
        request.previousJob.cancelSafely()

        // A `show`, cancel or close on another thread may already have replaced this request, in
        // which case the pipeline is never started.
        if (!isCurrentProcessing(request.generation)) return

        // If the pipeline delivers its result before `process` returns, state has already left
        // `Processing`, so `attachJob` fails and `cancel` is called on the finished job.
        val job = try {
            pipeline.process(input) { result -> acceptResult(request.generation, result) }
        } catch (_: Exception) {
            acceptProcessFailure(request.generation)
            return
        }

        // If the request was replaced or already answered while `process` ran, the job is
        // cancelled rather than stored.
        if (!attachJob(request.generation, job)) {
            job.cancelSafely()
        }
    }

    /**
     * Shows a document read before, such as a saved one, at the given sentence without the
     * pipeline; a job still running is cancelled as by open.
     */
    fun show(document: ReadableDocument, currentSentence: Int) {
        val jobToCancel = synchronized(lock) {
            if (closed) return
            generation += 1
            val job = activeJob
            activeJob = null
            mutableState.value = DocumentReadState.Ready(
                document = document,
                currentSentence = currentSentence.takeIf { it in document.sentences.indices } ?: 0
            )
            job
        }

        jobToCancel.cancelSafely()
    }

    /**
     * This also works after `close` or with no job running, and it always ends in
     * `ChoosingSource`.
     */
    fun cancelProcessing() {
        val jobToCancel = synchronized(lock) {
            generation += 1
            val job = activeJob
            activeJob = null
            mutableState.value = DocumentReadState.ChoosingSource
            job
        }

        jobToCancel.cancelSafely()
    }

    fun moveToSentence(sentenceIndex: Int) {
        synchronized(lock) {
            // Only these four states accept a move, and any other state ignores it. An
            // out-of-range index leaves the state unchanged.
            when (val current = mutableState.value) {
                is DocumentReadState.Ready -> current.document.moveTo(sentenceIndex) {
                    mutableState.value = current.copy(currentSentence = sentenceIndex)
                }
                is DocumentReadState.Reading -> current.document.moveTo(sentenceIndex) {
                    mutableState.value = current.copy(currentSentence = sentenceIndex)
                }
                is DocumentReadState.Paused -> current.document.moveTo(sentenceIndex) {
                    mutableState.value = current.copy(currentSentence = sentenceIndex)
                }
                is DocumentReadState.Completed -> current.document.moveTo(sentenceIndex) {
                    mutableState.value = DocumentReadState.Ready(
                        document = current.document,
                        currentSentence = sentenceIndex
                    )
                }
                else -> Unit
            }
        }
    }

    /**
     * This leaves the generation and `activeJob` alone. Because state leaves `Processing`, a
     * running job's later result is ignored, yet that job stays referenced until the next `open`,
     * `show`, cancel or close.
     */
    fun reportRecoverableError(error: DocumentReadError, partial: ReadableDocument? = null) {
        synchronized(lock) {
            if (closed) return
            mutableState.value = DocumentReadState.RecoverableError(
                error = error,
                partial = partial
            )
        }
    }

    /**
     * Repeated calls each bump the generation again and republish `ChoosingSource`.
     */
    override fun close() {
        val jobToCancel = synchronized(lock) {
            generation += 1
            closed = true
            val job = activeJob
            activeJob = null
            mutableState.value = DocumentReadState.ChoosingSource
            job
        }

        jobToCancel.cancelSafely()
    }

    private fun acceptResult(requestGeneration: Long, result: DocumentProcessResult) {
        synchronized(lock) {
            // The generation check alone is not enough, because `reportRecoverableError` keeps the
            // generation. The `Processing` check drops results that arrive after such an error.
            if (closed || requestGeneration != generation) return
            if ((mutableState.value as? DocumentReadState.Processing)?.generation != requestGeneration) return

            // Clearing the job here leaves later requests nothing to cancel.
            activeJob = null
            when (result) {
                is DocumentProcessResult.Ready -> {
                    mutableState.value = DocumentReadState.Ready(
                        document = result.document,
                        isPartial = result.isPartial
                    )
                }

                is DocumentProcessResult.Failed -> {
                    mutableState.value = DocumentReadState.RecoverableError(
                        error = result.error,
                        partial = result.partial
                    )
                }
            }
        }
    }

    private fun acceptProcessFailure(requestGeneration: Long) {
        synchronized(lock) {
            if (closed || requestGeneration != generation) return
            if ((mutableState.value as? DocumentReadState.Processing)?.generation != requestGeneration) return
            mutableState.value = DocumentReadState.RecoverableError(DocumentReadError.OcrUnavailable, null)
        }
    }

    /**
     * This is the locked form of `isCurrentProcessingLocked`, for callers that do not hold the
     * lock.
     */
    private fun isCurrentProcessing(requestGeneration: Long): Boolean {
        return synchronized(lock) {
            val current = mutableState.value
            if (closed || requestGeneration != generation) return@synchronized false
            (current as? DocumentReadState.Processing)?.generation == requestGeneration
        }
    }

    private fun attachJob(requestGeneration: Long, job: CancellableDocumentJob): Boolean {
        return synchronized(lock) {
            if (!isCurrentProcessingLocked(requestGeneration)) return@synchronized false
            activeJob = job
            true
        }
    }

    /**
     * The caller must already hold `lock`.
     */
    private fun isCurrentProcessingLocked(requestGeneration: Long): Boolean {
        if (closed || requestGeneration != generation) return false
        return (mutableState.value as? DocumentReadState.Processing)?.generation == requestGeneration
    }

    /**
     * Null means there is no job, and any exception from `cancel` is swallowed.
     */
    private fun CancellableDocumentJob?.cancelSafely() {
        if (this == null) return
        runCatching { cancel() }
    }

    /**
     * The callback runs only for an index within `sentences`.
     */
    private fun ReadableDocument.moveTo(sentenceIndex: Int, onValidSentence: () -> Unit) {
        if (sentenceIndex in sentences.indices) onValidSentence()
    }

    /**
     * This is captured under the lock so that `open` can act on it after releasing the lock.
     */
    private data class StartRequest(
        val generation: Long,
        val previousJob: CancellableDocumentJob?
    )
}
