/*
 * Wraps a TTS engine so that every state change runs under one lock, and publishes progress as a
 * StateFlow. Initialization results are matched against the attempt that started them. Each
 * utterance is split into chunks and spoken one at a time under ids that encode the generation and
 * the chunk index, so engine callbacks for older ids are ignored. A request whose priority rank is
 * below the active one is refused; any other request replaces the active one. Completion callbacks
 * are queued while the lock is held and run after the outermost locked call returns.
 */
package com.zenvabex.accessibility.tts

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Applied once per successful initialization in onReady, before the rate is set.
 */
private const val DEFAULT_KOREAN_PITCH = 1.0f

/** Pure lifecycle-safe TTS coordinator over platform-agnostic TTS contract. */
public class TtsCoordinator internal constructor(private val engine: TtsEngine) : AutoCloseable {
    /**
     * Guards every mutable field below. synchronized is reentrant, so engine callbacks that fire
     * inside engine.speak can lock again on the same thread.
     */
    private val lock = Any()
    private val mutableState = MutableStateFlow<TtsUiState>(TtsUiState.Uninitialized)
    public val state: StateFlow<TtsUiState> = mutableState.asStateFlow()

    private var initialized = false
    private var closed = false
    private var shutdownComplete = false
    private var stopComplete = false
    /**
     * Raised by each beginInitialization and by close. Each listener keeps its own attempt number,
     * so readiness or failure reports from an earlier engine.initialize call are dropped.
     */
    private var initializationAttempt = 0L
    /**
     * Part of each utterance id and raised on start, stop, reset, rate change and close. A chunk
     * issued before a raise can then never match activeId again.
     */
    private var generation = 0L
    private var chunks: List<String> = emptyList()
    private var index = 0
    private var activeId: String? = null
    private var activePriority: SpeechPriority? = null
    private var activeCompletion: ((SpeechCompletion) -> Unit)? = null
    private var configuredSpeechRate = SpeechRate.Normal.value
    private val deferredCallbacks = mutableListOf<Pair<(SpeechCompletion) -> Unit, SpeechCompletion>>()
    /**
     * Nesting depth of serialized; deferred callbacks are drained only when it returns to zero.
     */
    private var callDepth = 0
    /**
     * Set only while engine.speak runs, so a done or error callback for that id records its
     * outcome instead of acting in the middle of the call.
     */
    private var issuingId: String? = null
    private var synchronousTerminal: SpeechCompletion? = null

    public fun initialize() {
        serialized lock@{
            // Only the very first call starts the engine; repeated calls and calls after close do
            // nothing.
            if (closed || mutableState.value != TtsUiState.Uninitialized) return@lock
            beginInitialization()
        }
    }

    public fun retryInitialization() {
        serialized lock@{
            // A retry is accepted only after a failed attempt, never while initialization is in
            // progress or after it succeeded.
            if (closed || mutableState.value !in setOf(TtsUiState.InitializationFailed, TtsUiState.KoreanUnavailable)) return@lock
            beginInitialization()
        }
    }

    private fun beginInitialization() {
        // Speech stays refused until onReady for this particular attempt sets the flag.
        initialized = false
        val attempt = ++initializationAttempt
        mutableState.value = TtsUiState.Initializing
        engine.initialize(object : TtsEngineListener {
            override fun onReady() = onReady(attempt)
            override fun onKoreanUnavailable() = onKoreanUnavailable(attempt)
            override fun onInitializationFailed() = onInitializationFailed(attempt)
            // Speaking is set after engine.speak accepts a chunk, so start events carry no extra
            // information.
            override fun onStart(utteranceId: String) = Unit
            override fun onDone(utteranceId: String) = this@TtsCoordinator.onDone(utteranceId)
            override fun onError(utteranceId: String) = this@TtsCoordinator.onError(utteranceId)
        })
    }

    /** Stops the current speech, or speaks [text] as guidance. */
    public fun toggle(text: String) {
        serialized lock@{
            if (closed || !initialized) return@lock
            // The guidance request still goes through the priority check, so it can be refused
            // while a higher-rank utterance is active.
            if (mutableState.value == TtsUiState.Speaking) stopLocked() else speakPriorityLocked(text, SpeechPriority.Guidance) {}
        }
    }

    public fun updateSpeechRate(rate: Float) {
        // A NaN, infinite, zero or negative rate falls back to Normal. The new value takes effect
        // on the next start.
        serialized { configuredSpeechRate = rate.takeIf { it.isFinite() && it > 0f } ?: SpeechRate.Normal.value }
    }

    public fun changeActiveSpeechRate(rate: Float, priority: SpeechPriority): Boolean = serialized {
        // Only the caller that owns the active priority can change the rate mid-utterance.
        if (closed || !initialized || activePriority != priority || activeId == null) return@serialized false
        configuredSpeechRate = rate.takeIf { it.isFinite() && it > 0f } ?: SpeechRate.Normal.value
        if (!engine.setSpeechRate(configuredSpeechRate)) return@serialized false
        // Raising the generation before stopping makes callbacks for the interrupted chunk stale.
        // The same chunk index is then issued again under a new id, for example "bigeye_tts_5_2"
        // becomes "bigeye_tts_6_2".
        ++generation
        engine.stop() // The current chunk is replaced at the new rate rather than queued behind.
        return@serialized issueCurrentLocked()
    }

    public fun speakGuidance(text: String): Boolean = serialized {
        if (closed || !initialized) return@serialized false
        val active = activePriority
        if (active != null && SpeechPriority.Guidance.rank < active.rank) return@serialized false
        if (active != null) finishLocked(SpeechCompletion.Stopped, TtsUiState.Stopped)
        // Unlike speakPriorityLocked, the engine is stopped here even when nothing is active.
        engine.stop()
        return@serialized startLocked(text, SpeechPriority.Guidance) {}
    }

    public fun speakPriority(text: String, priority: SpeechPriority): Boolean = speakPriority(text, priority) {}

    public fun speakPriority(text: String, priority: SpeechPriority, onCompletion: (SpeechCompletion) -> Unit): Boolean = serialized {
        return@serialized speakPriorityLocked(text, priority, onCompletion)
    }

    private fun speakPriorityLocked(text: String, priority: SpeechPriority, onCompletion: (SpeechCompletion) -> Unit): Boolean {
        if (closed || !initialized) return false
        val active = activePriority
        // With an active rank of 2, a request of rank 1 is refused, while rank 2 or 3 replaces the
        // active one.
        if (active != null && priority.rank < active.rank) return false
        if (active != null) {
            // The replaced caller receives Stopped. The new id needs no extra raise because
            // startLocked raises the generation itself.
            finishLocked(SpeechCompletion.Stopped, TtsUiState.Stopped)
            engine.stop()
        }
        return startLocked(text, priority, onCompletion)
    }

    public fun stopPriority(priority: SpeechPriority) {
        serialized {
            if (!closed && activePriority == priority) stopLocked()
        }
    }

    public fun stop() = serialized { if (!closed) stopLocked() }

    private fun stopLocked() {
        if (activePriority != null) {
            ++generation
            finishLocked(SpeechCompletion.Stopped, TtsUiState.Stopped)
        }
        // The state becomes Stopped even when nothing was active, as long as the engine is ready.
        if (initialized) {
            engine.stop()
            mutableState.value = TtsUiState.Stopped
        }
    }

    /**
     * Same as stop, except the resulting state is Ready instead of Stopped.
     */
    public fun reset() = serialized {
        if (closed) return@serialized
        if (activePriority != null) {
            ++generation
            finishLocked(SpeechCompletion.Stopped, TtsUiState.Ready)
        }
        if (initialized) {
            engine.stop()
            mutableState.value = TtsUiState.Ready
        }
    }

    private fun startLocked(text: String, priority: SpeechPriority, completion: (SpeechCompletion) -> Unit): Boolean {
        // On failure the completion is never stored as active. It only receives a deferred Failed
        // result.
        if (!engine.setSpeechRate(configuredSpeechRate)) {
            mutableState.value = TtsUiState.PlaybackFailed
            completion.defer(SpeechCompletion.Failed)
            return false
        }
        val preparedChunks = splitForSpeech(text, engine.maxInputLength)
        // Text that yields no chunks is reported as EmptyText, not as a playback failure.
        if (preparedChunks.isEmpty()) {
            mutableState.value = TtsUiState.EmptyText
            completion.defer(SpeechCompletion.Failed)
            return false
        }
        ++generation
        chunks = preparedChunks
        index = 0
        activePriority = priority
        activeCompletion = completion
        return issueCurrentLocked()
    }

    private fun issueCurrentLocked(): Boolean {
        // Generation 3 with chunk 0 gives "bigeye_tts_3_0".
        val id = "bigeye_tts_${generation}_$index"
        activeId = id
        issuingId = id
        synchronousTerminal = null
        val accepted = try { engine.speak(chunks[index], id) } catch (error: Throwable) {
            issuingId = null
            // The utterance is ended as failed before the engine's exception is rethrown to the
            // caller.
            finishLocked(SpeechCompletion.Failed, TtsUiState.PlaybackFailed)
            throw error
        }
        val synchronous = synchronousTerminal
        issuingId = null
        synchronousTerminal = null
        if (!accepted) {
            // activeId may already have been cleared by a reentrant call during speak, and
            // finishing again would overwrite that result.
            if (activeId != null) finishLocked(SpeechCompletion.Failed, TtsUiState.PlaybackFailed)
            return false
        }
        when (synchronous) {
            // A completion that arrived during speak advances the chunk only now, possibly issuing
            // the next chunk recursively.
            SpeechCompletion.Finished -> completeDoneLocked(id)
            SpeechCompletion.Failed -> finishLocked(SpeechCompletion.Failed, TtsUiState.PlaybackFailed)
            else -> mutableState.value = TtsUiState.Speaking
        }
        // True while a chunk is playing, or when the whole text already finished inside this call.
        return activeId != null || mutableState.value == TtsUiState.Finished
    }

    private fun completeDoneLocked(id: String) {
        // Stale ids are ignored. Otherwise the index advances, and the final chunk ends the
        // utterance as Finished.
        if (id != activeId) return
        ++index
        if (index < chunks.size) issueCurrentLocked() else finishLocked(SpeechCompletion.Finished, TtsUiState.Finished)
    }

    private fun finishLocked(result: SpeechCompletion, state: TtsUiState) {
        // All utterance fields are cleared before the result is queued, so a callback sees an idle
        // coordinator.
        chunks = emptyList(); index = 0; activeId = null; activePriority = null
        val callback = activeCompletion
        activeCompletion = null
        mutableState.value = state
        callback?.defer(result)
    }

    private fun ((SpeechCompletion) -> Unit).defer(result: SpeechCompletion) {
        // Queued rather than invoked, so user code never runs while the lock is held.
        deferredCallbacks += this to result
    }

    private fun onReady(attempt: Long) = serialized {
        // Drops late, duplicate or superseded reports.
        if (closed || attempt != initializationAttempt || mutableState.value != TtsUiState.Initializing) return@serialized
        engine.preferKoreanVoice()
        engine.setPitch(DEFAULT_KOREAN_PITCH)
        if (!engine.setSpeechRate(configuredSpeechRate)) {
            // This nested locked call passes its own guard because the state is still
            // Initializing.
            onInitializationFailed(attempt)
            return@serialized
        }
        initialized = true; mutableState.value = TtsUiState.Ready
    }

    private fun onKoreanUnavailable(attempt: Long) = serialized {
        if (closed || attempt != initializationAttempt || mutableState.value != TtsUiState.Initializing) return@serialized
        initialized = false; mutableState.value = TtsUiState.KoreanUnavailable
    }

    private fun onInitializationFailed(attempt: Long) = serialized {
        if (closed || attempt != initializationAttempt || mutableState.value != TtsUiState.Initializing) return@serialized
        initialized = false; mutableState.value = TtsUiState.InitializationFailed
    }

    private fun onDone(id: String) = serialized {
        if (!closed && id == activeId) {
            // While the same id is still inside engine.speak, only the outcome is noted and
            // issueCurrentLocked acts on it later.
            if (issuingId == id) synchronousTerminal = SpeechCompletion.Finished else completeDoneLocked(id)
        }
    }

    private fun onError(id: String) = serialized {
        if (!closed && id == activeId) {
            if (issuingId == id) synchronousTerminal = SpeechCompletion.Failed else finishLocked(SpeechCompletion.Failed, TtsUiState.PlaybackFailed)
        }
    }

    override fun close() {
        // Holds the first error from stop or shutdown. A later shutdown error is attached to it as
        // suppressed.
        var firstFailure: Throwable? = null
        serialized {
            if (!closed) {
                // Raising both counters makes every pending engine callback stale.
                closed = true; ++generation; ++initializationAttempt
                if (activePriority != null) finishLocked(SpeechCompletion.Stopped, TtsUiState.Uninitialized)
                else { chunks = emptyList(); index = 0; activeId = null; activeCompletion = null }
                initialized = false; mutableState.value = TtsUiState.Uninitialized
            }
            if (!stopComplete) {
                // Marked done before the call, so a failing stop is not tried again by a later
                // close.
                stopComplete = true
                try { engine.stop() } catch (error: Throwable) { firstFailure = error }
            }
            if (!shutdownComplete) try {
                engine.shutdown()
                // Marked only on success, so a later close tries a failed shutdown again.
                shutdownComplete = true
            } catch (error: Throwable) {
                firstFailure?.addSuppressed(error) ?: run { firstFailure = error }
            }
        }
        firstFailure?.let { throw it }
    }

    /** Runs [block] under the lock; deferred completion callbacks run only after the outermost call has released it. */
    private inline fun <T> serialized(block: () -> T): T {
        // Stays empty for nested calls. Only the outermost call takes the queued callbacks.
        var callbacks = emptyList<Pair<(SpeechCompletion) -> Unit, SpeechCompletion>>()
        val value = synchronized(lock) {
            ++callDepth
            try { block() } finally {
                --callDepth
                if (callDepth == 0 && deferredCallbacks.isNotEmpty()) {
                    callbacks = deferredCallbacks.toList(); deferredCallbacks.clear()
                }
            }
        }
        // Runs outside the lock, so callbacks may call back into the coordinator.
        callbacks.forEach { (callback, result) -> safelyNotify(callback, result) }
        return value
    }

    private fun safelyNotify(callback: (SpeechCompletion) -> Unit, result: SpeechCompletion) {
        // An exception from one callback is swallowed so the remaining callbacks still run.
        try { callback(result) } catch (_: Throwable) {}
    }
}
