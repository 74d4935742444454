/*
 * Runs OCR on one page frame through up to three escalating attempts and stops as soon as the
 * merged text looks complete. recognize starts a session that launches one attempt at a time. Each
 * engine callback, deadline expiry or cancel advances a token under a lock, so only the current
 * attempt can move the session on: deliver, try the next attempt, or give up with a partial
 * result. Blocks build up across attempts and are merged again after each one. Cancellation, a
 * stale generation and OutOfMemoryError end the session, and jobs are cancelled outside the lock.
 */
package com.zenvabex.accessibility.document

internal class AdaptiveDocumentOcr(
    private val engine: DocumentOcrEngine,
    private val deadlineScheduler: OcrDeadlineScheduler,
    private val merger: DocumentTextMerger = DocumentTextMerger(),
    private val minimumVisibleCoverage: Float = DEFAULT_MINIMUM_VISIBLE_COVERAGE,
    private val attemptTimeoutMillis: Long = DEFAULT_ATTEMPT_TIMEOUT_MILLIS,
) {
    init {
        // Visible coverage is clamped to 0..1, so a threshold above 1 could never be met.
        require(minimumVisibleCoverage in 0f..1f) {
            "minimumVisibleCoverage must be normalized"
        }
        require(attemptTimeoutMillis > 0L) {
            "attemptTimeoutMillis must be positive"
        }
    }

    /**
     * The session starts at once and is returned as the handle for cancelling it. callback gets at
     * most one result, and only if the generation is still current when it is delivered. onFailure
     * is called only for OutOfMemoryError.
     */
    fun recognize(
        frame: DocumentPageFrame,
        generation: Long,
        isGenerationCurrent: (Long) -> Boolean,
        onFailure: (Throwable) -> Unit = {},
        callback: (AdaptiveOcrResult) -> Unit,
    ): CancellableDocumentJob =
        AdaptiveSession(
            frame = frame,
            generation = generation,
            isGenerationCurrent = isGenerationCurrent,
            callback = callback,
            onFailure = onFailure,
        ).also(AdaptiveSession::start)

    private fun measureCompleteness(blocks: List<RecognizedBlock>): OcrCompleteness {
        if (blocks.isEmpty()) {
            return OcrCompleteness(
                visibleCoverage = 0f,
                hasFirstLine = false,
                hasLastLine = false,
                terminalSentenceComplete = false,
            )
        }

        // Coverage is the span from the highest top to the lowest bottom. For example, blocks
        // spanning 0.05 to 0.95 give 0.9, and they hit both the first-line band and the last-line
        // band.
        val firstVisibleY = blocks.minOf { it.bounds.top }
        val lastVisibleY = blocks.maxOf { it.bounds.bottom }
        // Terminal punctuation is judged on the last block in merged list order, not on the lowest
        // block on the page.
        val lastBlock = blocks.last()
        return OcrCompleteness(
            visibleCoverage = (lastVisibleY - firstVisibleY).coerceIn(0f, 1f),
            hasFirstLine = firstVisibleY <= FIRST_SOURCE_BAND_END,
            hasLastLine = lastVisibleY >= LAST_SOURCE_BAND_START,
            terminalSentenceComplete = lastBlock.text.trimEnd().lastOrNull() in TERMINAL_PUNCTUATION,
        )
    }

    /**
     * Any Throwable from cancel is swallowed, so one failing job cannot stop the other cleanup or
     * the delivery that follows.
     */
    private fun cancelSafely(job: CancellableDocumentJob?) {
        try {
            job?.cancel()
        } catch (error: Throwable) {
            // Cancellation failures are ignored.
        }
    }

    private inner class AdaptiveSession(
        private val frame: DocumentPageFrame,
        private val generation: Long,
        private val isGenerationCurrent: (Long) -> Boolean,
        private val callback: (AdaptiveOcrResult) -> Unit,
        private val onFailure: (Throwable) -> Unit,
    ) : CancellableDocumentJob {
        /**
         * Guards every mutable field below. Foreign code (engine, scheduler, callbacks,
         * isGenerationCurrent) is always called with the lock released.
         */
        private val lock = Any()
        private val collectedBlocks = mutableListOf<RecognizedBlock>()
        private val attempted = mutableListOf<OcrAttempt>()
        /**
         * Bumped on every launch, accept, expiry and cancel, so a late callback or deadline
         * carrying an older token is ignored.
         */
        private var activeToken = 0L
        private var activeJob: CancellableDocumentJob? = null
        private var activeDeadline: CancellableDocumentJob? = null
        private var cancelled = false
        private var finished = false

        fun start() {
            launchAttempt(attemptIndex = 0)
        }

        /**
         * Raising the token rejects any pending engine callback or deadline. The jobs themselves
         * are cancelled after the lock is left.
         */
        override fun cancel() {
            val jobsToCancel = synchronized(lock) {
                if (cancelled || finished) return
                cancelled = true
                activeToken += 1L
                ownedJobs().also {
                    activeJob = null
                    activeDeadline = null
                }
            }
            jobsToCancel.forEach(::cancelSafely)
        }

        private fun launchAttempt(attemptIndex: Int) {
            // The generation check runs outside the lock because it is caller code. A stale
            // generation counts as cancellation and nothing is delivered.
            val generationIsCurrent = isGenerationCurrent(generation)
            val launch = synchronized(lock) {
                if (cancelled || finished || !generationIsCurrent) {
                    cancelled = true
                    return
                }
                val attempt = ATTEMPT_ORDER[attemptIndex]
                activeToken += 1L
                AttemptLaunch(
                    index = attemptIndex,
                    attempt = attempt,
                    token = activeToken,
                ).also { attempted += it.attempt }
            }

            // The engine may report synchronously before returning. The token has then already
            // moved on, so the returned job is cancelled below. If recognize throws, the error
            // goes through acceptAttempt as a failed outcome.
            val job = try {
                engine.recognize(frame, launch.attempt) { outcome ->
                    acceptAttempt(launch, outcome)
                }
            } catch (error: OutOfMemoryError) {
                acceptAttempt(launch, Result.failure(error))
                NO_OP_JOB
            } catch (error: Throwable) {
                acceptAttempt(launch, Result.failure(error))
                NO_OP_JOB
            }

            val generationStillCurrent = isGenerationCurrent(generation)
            val cancelReturnedJob = synchronized(lock) {
                // The job is stored only if this attempt is still the active one. Otherwise it was
                // already answered, cancelled or superseded.
                if (!cancelled && !finished && launch.token == activeToken && generationStillCurrent) {
                    activeJob = job
                    false
                } else {
                    true
                }
            }
            if (cancelReturnedJob) {
                cancelSafely(job)
                return
            }

            // Another thread may accept or cancel between the two locked sections. No deadline is
            // scheduled in that case.
            val stillActive = synchronized(lock) {
                !cancelled && !finished && launch.token == activeToken
            }
            if (!stillActive) return

            val deadline = try {
                // If scheduling throws, the attempt expires at once, which moves the session to
                // the next attempt or to a partial result.
                deadlineScheduler.schedule(attemptTimeoutMillis) {
                    expireAttempt(launch)
                }
            } catch (error: Throwable) {
                expireAttempt(launch)
                NO_OP_JOB
            }
            // The deadline may already have fired, or the attempt may have finished, before
            // schedule returned. An unneeded deadline is cancelled.
            val cancelReturnedDeadline = synchronized(lock) {
                if (!cancelled && !finished && launch.token == activeToken) {
                    activeDeadline = deadline
                    false
                } else {
                    true
                }
            }
            if (cancelReturnedDeadline) cancelSafely(deadline)
        }

        private fun acceptAttempt(
            launch: AttemptLaunch,
            outcome: Result<List<RecognizedBlock>>,
        ) {
            val generationIsCurrent = isGenerationCurrent(generation)
            var jobToCancel: CancellableDocumentJob? = null
            var deadlineToCancel: CancellableDocumentJob? = null
            var nextAttemptIndex: Int? = null
            var delivery: AdaptiveOcrResult? = null
            var failureDelivery: Throwable? = null

            synchronized(lock) {
                // The token check makes exactly one of accept, expire or cancel take effect for
                // each attempt.
                if (cancelled || finished || launch.token != activeToken) return
                // Advancing the token stops this attempt's deadline from also expiring it.
                activeToken += 1L
                deadlineToCancel = activeDeadline
                activeDeadline = null
                when {
                    !generationIsCurrent -> {
                        cancelled = true
                        jobToCancel = activeJob
                        activeJob = null
                    }
                    // OutOfMemoryError ends the session with a failure and no partial result.
                    outcome.exceptionOrNull() is OutOfMemoryError -> {
                        finished = true
                        jobToCancel = activeJob
                        activeJob = null
                        failureDelivery = outcome.exceptionOrNull()
                    }
                    else -> {
                        activeJob = null
                        // Any other failure adds no blocks but still counts as an attempt, so the
                        // session escalates or returns what earlier attempts found.
                        outcome.getOrNull()?.let(collectedBlocks::addAll)
                        val blocks = merger.merge(collectedBlocks)
                        val completeness = measureCompleteness(blocks)
                        when {
                            isSufficient(completeness) -> {
                                finished = true
                                delivery = result(blocks, completeness, isPartial = false)
                            }
                            launch.index == ATTEMPT_ORDER.lastIndex -> {
                                finished = true
                                delivery = result(blocks, completeness, isPartial = true)
                            }
                            else -> nextAttemptIndex = launch.index + 1
                        }
                    }
                }
            }

            // Cancellation and delivery happen after the lock is released. At most one of
            // nextAttemptIndex and delivery is set.
            cancelSafely(jobToCancel)
            cancelSafely(deadlineToCancel)
            failureDelivery?.let {
                // The generation is checked again at delivery, since it may have changed while the
                // lock was held.
                if (isGenerationCurrent(generation)) onFailure(it)
            }
            nextAttemptIndex?.let(::launchAttempt)
            delivery?.let {
                if (isGenerationCurrent(generation)) callback(it)
            }
        }

        /**
         * A timed-out attempt's job is cancelled and its blocks are never collected. On the last
         * attempt, whatever earlier attempts gathered is delivered as partial.
         */
        private fun expireAttempt(launch: AttemptLaunch) {
            val generationIsCurrent = isGenerationCurrent(generation)
            var nextAttemptIndex: Int? = null
            var delivery: AdaptiveOcrResult? = null
            val jobsToCancel = synchronized(lock) {
                if (cancelled || finished || launch.token != activeToken) return
                activeToken += 1L
                ownedJobs().also {
                    activeJob = null
                    activeDeadline = null
                }.let { jobs ->
                    when {
                        !generationIsCurrent -> cancelled = true
                        launch.index == ATTEMPT_ORDER.lastIndex -> {
                            val blocks = merger.merge(collectedBlocks)
                            finished = true
                            delivery = result(
                                blocks = blocks,
                                completeness = measureCompleteness(blocks),
                                isPartial = true,
                            )
                        }
                        else -> nextAttemptIndex = launch.index + 1
                    }
                    jobs
                }
            }
            jobsToCancel.forEach(::cancelSafely)
            nextAttemptIndex?.let(::launchAttempt)
            delivery?.let {
                if (isGenerationCurrent(generation)) callback(it)
            }
        }

        /**
         * Called only under the lock. It snapshots the active job and deadline so they can be
         * cancelled after the lock is released.
         */
        private fun ownedJobs(): List<CancellableDocumentJob> = buildList {
            activeJob?.let(::add)
            activeDeadline?.let(::add)
        }

        /**
         * Both lists are copied, so the delivered result does not change if session state changes
         * later.
         */
        private fun result(
            blocks: List<RecognizedBlock>,
            completeness: OcrCompleteness,
            isPartial: Boolean,
        ): AdaptiveOcrResult = AdaptiveOcrResult(
            blocks = blocks.toList(),
            completeness = completeness,
            isPartial = isPartial,
            attempts = attempted.toList(),
        )

        /**
         * All four checks must hold. With the default threshold 0.8, blocks from 0.05 to 0.92
         * whose last block ends in "?" pass (coverage 0.87). The same span ending in "," fails and
         * escalates.
         */
        private fun isSufficient(completeness: OcrCompleteness): Boolean =
            completeness.visibleCoverage >= minimumVisibleCoverage &&
                completeness.hasFirstLine &&
                completeness.hasLastLine &&
                completeness.terminalSentenceComplete
    }

    /**
     * The token ties an engine callback or deadline to the exact launch that created it.
     */
    private data class AttemptLaunch(
        val index: Int,
        val attempt: OcrAttempt,
        val token: Long,
    )

    private companion object {
        /**
         * Attempts escalate in this order. A session's attempt index selects from this list, and
         * its last index marks the final try.
         */
        val ATTEMPT_ORDER = listOf(
            OcrAttempt.Base,
            OcrAttempt.Enlarged,
            OcrAttempt.Segmented,
        )

        val TERMINAL_PUNCTUATION = setOf('.', '?', '!', '。', '？', '！')
        /**
         * Used in place of a job when the engine or scheduler throws, so the cancel paths have
         * something harmless to call.
         */
        val NO_OP_JOB = CancellableDocumentJob {}
        /**
         * The first block must start in the top tenth of the page, and the last must end in the
         * bottom tenth.
         */
        const val FIRST_SOURCE_BAND_END = 0.1f
        const val LAST_SOURCE_BAND_START = 0.9f
        const val DEFAULT_MINIMUM_VISIBLE_COVERAGE = 0.8f
        const val DEFAULT_ATTEMPT_TIMEOUT_MILLIS = 15_000L
    }
}
