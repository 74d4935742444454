/*
 * Reads a fixed list of sentences aloud through a prioritised speech port, one sentence at a time,
 * and publishes progress as a StateFlow. Each public command changes state under one lock, bumps a
 * generation counter and queues Stop or Speak actions. drainExternalActions then runs those
 * actions outside the lock in FIFO order. Speech callbacks enter through acceptCompletion. It
 * drops any request that is no longer active or current, and otherwise moves to the next sentence,
 * retries a failed sentence once, or marks playback paused.
 */
package com.zenvabex.accessibility.document

import com.zenvabex.accessibility.tts.SpeechCompletion
import com.zenvabex.accessibility.tts.SpeechPriority
import com.zenvabex.accessibility.tts.TtsCoordinator
import java.util.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DocumentSpeechController internal constructor(
    private val speech: DocumentSpeechPort,
    sentences: List<DocumentSentence>,
) {
    constructor(
        ttsCoordinator: TtsCoordinator,
        sentences: List<DocumentSentence>,
    ) : this(
        speech = TtsDocumentSpeechPort(ttsCoordinator),
        sentences = sentences,
    )

    /**
     * This snapshot is taken at construction, and all index checks below use it.
     */
    private val sentences = sentences.toList()
    private val lock = Any()
    private val mutableState = MutableStateFlow(DocumentSpeechState())
    val state: StateFlow<DocumentSpeechState> = mutableState.asStateFlow()

    /**
     * Bumped by every command that abandons the current request, so callbacks for requests
     * carrying an older value are ignored.
     */
    private var generation = 0L
    private var requestId = 0L
    /**
     * The only request whose callbacks are honoured. It is null while paused, stopped, completed
     * or failed.
     */
    private var activeRequest: SpeechRequest? = null
    private val externalActions = ArrayDeque<ExternalAction>()
    /**
     * True while one caller is draining. Other callers only enqueue and return, and the running
     * loop picks up their actions.
     */
    private var drainingExternalActions = false

    fun playFrom(index: Int) {
        restartAt(index)
    }

    fun pause() {
        val changed = synchronized(lock) {
            val active = activeRequest
            // There is nothing to pause unless a request is in flight and the state says playing.
            if (active == null || !mutableState.value.playing) {
                false
            } else {
                // Clearing activeRequest and moving to a new generation makes any Stopped callback
                // for the cancelled request stale, so it cannot alter the paused state.
                generation += 1
                activeRequest = null
                mutableState.value = mutableState.value.copy(
                    playing = false,
                    paused = true,
                )
                externalActions.addLast(ExternalAction.Stop)
                true
            }
        }
        if (changed) drainExternalActions()
    }

    fun resume() {
        val request = synchronized(lock) {
            val current = mutableState.value
            // Resume works only from a paused state whose sentence is still in range, and that
            // sentence is spoken again from its start.
            if (!current.paused ||
                current.currentSentence !in sentences.indices
            ) {
                null
            } else {
                generation += 1
                val resumed = newRequestLocked(
                    sentenceIndex = current.currentSentence,
                    retry = 0,
                )
                activeRequest = resumed
                mutableState.value = current.copy(
                    playing = true,
                    paused = false,
                    completed = false,
                    error = null,
                )
                externalActions.addLast(ExternalAction.Speak(resumed))
                resumed
            }
        }
        if (request != null) drainExternalActions()
    }

    fun previous() {
        val target = synchronized(lock) {
            if (sentences.isEmpty()) {
                null
            } else {
                (mutableState.value.currentSentence - 1).coerceAtLeast(0)
            }
        }
        if (target != null) restartAt(target)
    }

    fun next() {
        val target = synchronized(lock) {
            if (sentences.isEmpty()) {
                null
            } else {
                (mutableState.value.currentSentence + 1)
                    .coerceAtMost(sentences.lastIndex)
            }
        }
        if (target != null) restartAt(target)
    }

    fun repeatCurrent() {
        val target = synchronized(lock) {
            mutableState.value.currentSentence.takeIf { it in sentences.indices }
        }
        if (target != null) restartAt(target)
    }

    fun stop() {
        val changed = synchronized(lock) {
            val active = activeRequest
            // When already idle with nothing to clear, there is no state change and no engine
            // call.
            if (active == null &&
                !mutableState.value.paused &&
                !mutableState.value.completed &&
                mutableState.value.error == null
            ) {
                false
            } else {
                generation += 1
                activeRequest = null
                // The sentence stays, so the reader keeps its place after speech is stopped.
                mutableState.value = DocumentSpeechState(currentSentence = mutableState.value.currentSentence)
                // When paused, completed or failed there is no active request, so only the state
                // is reset and the engine is not called.
                if (active != null) externalActions.addLast(ExternalAction.Stop)
                true
            }
        }
        if (changed) drainExternalActions()
    }

    private fun restartAt(index: Int) {
        val changed = synchronized(lock) {
            if (index !in sentences.indices) {
                false
            } else {
                val active = activeRequest
                // Stop is queued before Speak, so the FIFO drain halts the old utterance before
                // the new one starts.
                if (active != null) externalActions.addLast(ExternalAction.Stop)
                generation += 1
                val request = newRequestLocked(
                    sentenceIndex = index,
                    retry = 0,
                )
                activeRequest = request
                mutableState.value = DocumentSpeechState(
                    currentSentence = index,
                    playing = true,
                )
                externalActions.addLast(ExternalAction.Speak(request))
                true
            }
        }
        if (changed) drainExternalActions()
    }

    private fun executeSpeak(request: SpeechRequest) {
        val text = synchronized(lock) {
            // The request may have been superseded between being queued and being run, and stale
            // ones are dropped without speaking.
            if (activeRequest != request || request.generation != generation) {
                null
            } else {
                sentences[request.sentenceIndex].speechText
            }
        } ?: return

        // A thrown exception counts as a rejected request, so it takes the Failed path, including
        // its single retry.
        val accepted = try {
            speech.speakPriority(text, SpeechPriority.DocumentRead) { completion ->
                acceptCompletion(request, completion)
            }
        } catch (_: Throwable) {
            false
        }
        if (!accepted) {
            acceptCompletion(request, SpeechCompletion.Failed)
        }
    }

    private fun acceptCompletion(
        request: SpeechRequest,
        completion: SpeechCompletion,
    ) {
        synchronized(lock) {
            // Late or duplicate callbacks are filtered here: the request must be both the active
            // one and of the current generation.
            if (activeRequest != request || request.generation != generation) {
                return
            }
            when (completion) {
                SpeechCompletion.Finished -> finishSentenceLocked(request)
                SpeechCompletion.Failed -> failSentenceLocked(request)
                // A Stopped report for a still-active request leaves the reader paused on the same
                // sentence, so resume repeats it. Self-cancelled requests are already stale by
                // this point.
                SpeechCompletion.Stopped -> {
                    activeRequest = null
                    mutableState.value = mutableState.value.copy(
                        playing = false,
                        paused = true,
                    )
                    null
                }
            }
        }?.let { nextRequest ->
            synchronized(lock) {
                // This Speak is queued after the first lock is released, and a command run in
                // between makes it stale for executeSpeak. If this callback fired during a drain,
                // the drain call below returns at once and the running loop speaks it.
                externalActions.addLast(ExternalAction.Speak(nextRequest))
            }
            drainExternalActions()
        }
    }

    private fun finishSentenceLocked(
        request: SpeechRequest,
    ): SpeechRequest? {
        val nextIndex = request.sentenceIndex + 1
        // Past the last index the document is done, so completed is set and no request remains.
        if (nextIndex > sentences.lastIndex) {
            activeRequest = null
            mutableState.value = mutableState.value.copy(
                playing = false,
                paused = false,
                completed = true,
                error = null,
            )
            return null
        }
        val next = newRequestLocked(
            sentenceIndex = nextIndex,
            retry = 0,
        )
        activeRequest = next
        mutableState.value = mutableState.value.copy(
            currentSentence = nextIndex,
            playing = true,
            paused = false,
            completed = false,
            error = null,
        )
        return next
    }

    private fun failSentenceLocked(
        request: SpeechRequest,
    ): SpeechRequest? {
        // On a first failure, a retry request for the same sentence in the same generation
        // replaces the active one, and the state is left unchanged.
        if (request.retry == 0) {
            val retry = newRequestLocked(
                sentenceIndex = request.sentenceIndex,
                retry = 1,
            )
            activeRequest = retry
            return retry
        }
        // A second failure ends playback with PlaybackFailed.
        activeRequest = null
        mutableState.value = mutableState.value.copy(
            playing = false,
            paused = false,
            completed = false,
            error = DocumentReadError.PlaybackFailed,
        )
        return null
    }

    private fun newRequestLocked(
        sentenceIndex: Int,
        retry: Int,
    ): SpeechRequest {
        // Must be called under the lock. The incremented id makes every request unequal as a data
        // class, even when generation, sentence and retry match.
        return SpeechRequest(
            generation = generation,
            id = ++requestId,
            sentenceIndex = sentenceIndex,
            retry = retry,
        )
    }

    private fun stopSpeechSafely() {
        try {
            // Errors while stopping are swallowed, because the state was already changed under the
            // lock.
            speech.stopPriority(SpeechPriority.DocumentRead)
        } catch (_: Throwable) {
        }
    }

    /**
     * The outside speech API must not be called inside the session lock. Actions that already hold
     * their number are sent here in FIFO order, so two actions never run in reverse order.
     */
    private fun drainExternalActions() {
        val shouldDrain = synchronized(lock) {
            if (drainingExternalActions) {
                false
            } else {
                drainingExternalActions = true
                true
            }
        }
        if (!shouldDrain) return

        // Each action is dequeued under the lock but run without it. The flag is cleared in the
        // same locked step that finds the queue empty, so a later enqueue starts a new drain.
        while (true) {
            val action = synchronized(lock) {
                if (externalActions.isEmpty()) {
                    drainingExternalActions = false
                    null
                } else {
                    externalActions.removeFirst()
                }
            } ?: return
            when (action) {
                is ExternalAction.Speak -> executeSpeak(action.request)
                ExternalAction.Stop -> stopSpeechSafely()
            }
        }
    }

    /**
     * Identifies one speech attempt and is compared by value against activeRequest.
     */
    private data class SpeechRequest(
        val generation: Long,
        val id: Long,
        val sentenceIndex: Int,
        val retry: Int,
    )

    private sealed interface ExternalAction {
        data class Speak(
            val request: SpeechRequest,
        ) : ExternalAction

        data object Stop : ExternalAction
    }
}
