/*
 * Runs a tap-to-read session as a state machine on one serial executor: a read press moves Idle to
 * Selecting, which schedules a 15-second timeout, plays a start haptic, shows a tap overlay and a
 * spoken prompt; a picked point moves to Resolving, where the resolver turns it into text, a
 * success haptic plays, and the text is spoken in Speaking. Most port calls are registered as
 * numbered pending operations whose callbacks are re-queued on the executor. Every end path goes
 * through requestEnd, which issues idempotent cleanup for each resource. settleSession releases
 * the session only once every operation has returned and each resource is drained. Closing waits
 * for that release, then closes speech and completes the close handle.
 */
package com.zenvabex.accessibility.readaloud

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each public entry point only enqueues work on executor, and the mutable fields below are read
 * and written only inside blocks run by executor; port callbacks likewise hop back onto executor
 * before touching them.
 */
internal class TouchReadCoordinator(
    private val selection: TouchReadSelectionPort,
    private val resolver: TouchReadResolverPort,
    private val speech: TouchReadSpeechPort,
    private val haptic: TouchReadHapticPort,
    private val clock: TouchReadClock,
    private val executor: TouchReadSerialExecutor = TouchReadSerialExecutor(),
    private val highlight: TouchReadHighlightPort = NoOpTouchReadHighlight,
    private val onTerminalError: (TouchReadError) -> Unit = {},
) : AutoCloseable {
    // Selecting, Resolving and Speaking are published while a session advances, Stopping or Error
    // while it drains, then Idle or Unavailable once it is released.
    private val mutableState = MutableStateFlow<TouchReadState>(TouchReadState.Idle)
    val state: StateFlow<TouchReadState> = mutableState.asStateFlow()

    // Handed out by closeAsync and completed once speech has closed and no operation is left open.
    private val closeCompletion = TouchReadCloseCompletion()
    // Port calls awaiting their callback, keyed by id; removing an id on its first completion is
    // what lets repeated or late callbacks be ignored, and closing waits for this map to empty.
    private val operations = mutableMapOf<Long, PendingOperation>()
    // The one session being run; requestEnd, settleSession and isCurrent compare against it by
    // identity, so callbacks from a released session do nothing.
    private var active: Session? = null
    // Both counters start at 0 and are pre-incremented, so the first session and the first
    // operation each get id 1.
    private var nextSessionId = 0L
    private var nextOperationId = 0L
    // A non-null reason blocks new sessions and is the state published when a session is released.
    private var unavailableReason: TouchReadUnavailableReason? = null
    // Set once and never cleared; afterwards isCurrent is false for every session, so no phase
    // advances.
    private var closeRequested = false
    // speechCloseIssued keeps speech.close to one call; speechCloseFinished lets finishOperation
    // complete closing when other operations outlast speech.close.
    private var speechCloseIssued = false
    private var speechCloseFinished = false

    /**
     * Updates the unavailable reason on the coordinator's queue: a reason ends the active session;
     * with no session, the new state is published at once.
     */
    fun setUnavailable(reason: TouchReadUnavailableReason?) = executor.execute {
        if (closeRequested) return@execute
        unavailableReason = reason
        val session = active
        when {
            reason != null && session != null -> {
                // If the session is already ending with an error, requestEnd returns early, and
                // clearing terminalError here means onTerminalError is not called for that error.
                session.terminalError = null
                requestEnd(session)
            }
            // Only with no session is the state written directly; a running session picks up
            // unavailableReason when settleSession releases it, so a reason cleared meanwhile
            // yields Idle.
            session == null ->
                mutableState.value = reason?.let { TouchReadState.Unavailable(it) } ?: TouchReadState.Idle
        }
    }

    /**
     * Starts a new session when idle; while a session runs, the button only stops it.
     */
    fun onReadButton() = executor.execute {
        if (closeRequested) return@execute
        when (mutableState.value) {
            // An unavailable reason makes the press do nothing even in Idle.
            TouchReadState.Idle -> if (unavailableReason == null) startSession()
            // A press while reading only stops it; the screen is not captured again.
            TouchReadState.Selecting,
            TouchReadState.Resolving,
            TouchReadState.Speaking,
            TouchReadState.Prompting,
            ->
                active?.let { requestEnd(it, signal = Signal.Stopped) }
            // Presses are ignored while draining or while Error or Unavailable is shown; Error
            // stays until the ending session drains and then becomes Idle or Unavailable.
            TouchReadState.Stopping, is TouchReadState.Error, is TouchReadState.Unavailable -> {}
        }
    }

    /**
     * A tap on the overlay hands its point to the coordinator. Only the selecting phase resolves
     * new screen text.
     */
    fun onSelection(point: ScreenPoint) = executor.execute {
        // This path and the overlay's own onPoint callback both reach acceptSelection;
        // session.selected keeps a second point from either source from being used.
        active?.let { acceptSelection(it, point) }
    }

    /** System actions such as Android's Back count as the user stopping. */
    fun onBack() = executor.execute {
        // Unlike onReadButton, this stops a session in any phase; for one already ending,
        // requestEnd is a no-op.
        active?.let { requestEnd(it, signal = Signal.Stopped) }
    }

    /**
     * When the screen locks, the current session ends without feedback.
     */
    fun onScreenLocked() = executor.execute {
        active?.let { requestEnd(it) }
    }

    /** On a configuration change, the current session ends without feedback. */
    fun onConfigurationChanged() = executor.execute {
        active?.let { requestEnd(it) }
    }

    // Returns without waiting; callers that need to know when closing is done use the handle from
    // closeAsync.
    override fun close() {
        closeAsync()
    }

    /**
     * Closes on the coordinator's queue: the active session ends first, and only once its cleanup
     * is done and speech.close has returned does the state become Idle and closeCompletion
     * complete.
     */
    fun closeAsync(): TouchReadCloseCompletion {
        // The block runs on every call, but requestEnd and maybeCloseSpeech both guard against a
        // second effect.
        executor.execute {
            if (!closeRequested) {
                closeRequested = true
                active?.let { requestEnd(it) }
            }
            // With a session still active this returns at once; settleSession calls it again when
            // the session is released.
            maybeCloseSpeech()
        }
        return closeCompletion
    }

    private fun startSession() {
        // A fresh Session per start means closures holding an older session fail the identity
        // check against active and are ignored.
        nextSessionId++
        val session = Session(nextSessionId)
        active = session
        mutableState.value = TouchReadState.Selecting
        // Only the timer is started here; the haptic, overlay and prompt follow from its callback,
        // in that order.
        startTimerSchedule(session)
    }

    private fun startTimerSchedule(session: Session) {
        // Marked issued before the call, so timerDrained keeps waiting for the timer until
        // onTimerScheduled runs.
        session.timerScheduleIssued = true
        val operation = startOperation(session)
        // The timeout closure captures this token. For example, the first schedule captures 1;
        // once acceptSelection or requestEnd sets timeoutToken to 0, onTimeout sees 0 instead of 1
        // and returns.
        session.timeoutToken++
        val token = session.timeoutToken
        // A throwing schedule is handled as Failed right away, inside the current queued block,
        // which ends the session.
        runCatching {
            clock.schedule(
                delayMillis = TIMEOUT,
                action = { executor.execute { onTimeout(session, token) } },
                onScheduled = { result -> executor.execute { onTimerScheduled(session, operation, result) } },
            )
        }.onFailure { onTimerScheduled(session, operation, TouchReadScheduleResult.Failed) }
    }

    private fun onTimerScheduled(
        session: Session,
        operation: Long,
        result: TouchReadScheduleResult,
    ) {
        // A false return means this id was already finished, for example a callback arriving after
        // the synchronous failure path ran.
        if (!finishOperation(operation)) return
        session.timerScheduleSettled = true
        when (result) {
            is TouchReadScheduleResult.Scheduled -> session.timer = result.timer
            TouchReadScheduleResult.Failed -> if (!session.ending) {
                // Startup must close the loop: without a cancellable timer, no later phase with
                // real side effects begins.
                requestEnd(session, TouchReadError.ResolutionFailed, Signal.Failed)
            }
        }
        // A cancel requested while the schedule was pending returned early in requestTimerCancel,
        // because the timer was not yet known, so it is issued here.
        if (session.ending || session.selectionCleanupRequested) requestTimerCancel(session)
        // The haptic starts only after a successful schedule, for a session that is still
        // selecting.
        if (!session.ending && !session.selectionCleanupRequested && result is TouchReadScheduleResult.Scheduled) {
            startSelectionHaptic(session)
        }
        settleSession(session)
    }

    private fun startSelectionHaptic(session: Session) {
        // isCurrent checks active, closeRequested, ending and the published phase, so a point
        // already picked or a close stops the chain here.
        if (!isCurrent(session, TouchReadState.Selecting)) return
        val operation = startOperation(session)
        runCatching {
            haptic.selectionStarted { result ->
                executor.execute { onSelectionHaptic(session, operation, result) }
            }
        }.onFailure { onSelectionHaptic(session, operation, TouchReadOperationResult.Failure) }
    }

    private fun onSelectionHaptic(
        session: Session,
        operation: Long,
        result: TouchReadOperationResult,
    ) {
        if (!finishOperation(operation)) return
        when {
            // A failure ends the session instead of showing the overlay; a success moves on to the
            // overlay only if still Selecting.
            result == TouchReadOperationResult.Failure && !session.ending ->
                requestEnd(session, TouchReadError.ResolutionFailed, Signal.Failed)
            isCurrent(session, TouchReadState.Selecting) -> startOverlay(session)
        }
        settleSession(session)
    }

    private fun startOverlay(session: Session) {
        // overlayShowIssued keeps the overlay to one show per session.
        if (!isCurrent(session, TouchReadState.Selecting) || session.overlayShowIssued) return
        session.overlayShowIssued = true
        val operation = startOperation(session)
        runCatching {
            selection.show(
                onPoint = { point -> executor.execute { acceptSelection(session, point) } },
                onComplete = { result -> executor.execute { onOverlayShown(session, operation, result) } },
            )
        }.onFailure { onOverlayShown(session, operation, TouchReadOperationResult.Failure) }
        // The prompt is queued behind; if a point was picked first (no longer Selecting), it is not
        // played.
        executor.execute { startPrompt(session) }
    }

    private fun onOverlayShown(
        session: Session,
        operation: Long,
        result: TouchReadOperationResult,
    ) {
        if (!finishOperation(operation)) return
        session.overlayShowSettled = true
        // The overlay is counted as possibly present even when show reports Failure, so a hide is
        // still sent for it.
        session.overlayMayExist = true
        if (result == TouchReadOperationResult.Failure && !session.ending) {
            requestEnd(session, TouchReadError.ResolutionFailed, Signal.Failed)
        }
        // A selection, end or close that came before show returned could not hide it then, because
        // requestOverlayHide waits for overlayShowSettled; the hide is issued now.
        if (session.ending || session.selectionCleanupRequested || !isCurrent(session, TouchReadState.Selecting)) {
            requestOverlayHide(session)
        }
        settleSession(session)
    }

    private fun startPrompt(session: Session) {
        // Runs from the block queued in startOverlay; promptIssued keeps it to one prompt.
        if (!isCurrent(session, TouchReadState.Selecting) || session.promptIssued) return
        session.promptIssued = true
        val operation = startOperation(session)
        runCatching {
            speech.prompt { result ->
                executor.execute { onPromptStarted(session, operation, result) }
            }
        }.onFailure { onPromptStarted(session, operation, TouchReadOperationResult.Failure) }
    }

    private fun onPromptStarted(
        session: Session,
        operation: Long,
        result: TouchReadOperationResult,
    ) {
        if (!finishOperation(operation)) return
        session.promptSettled = true
        session.promptMayExist = true
        // As with the overlay, a failed prompt is still stopped later; a failure here ends with
        // SpeechFailed rather than ResolutionFailed.
        if (result == TouchReadOperationResult.Failure && !session.ending) {
            requestEnd(session, TouchReadError.SpeechFailed, Signal.Failed)
        }
        if (session.ending || session.selectionCleanupRequested || !isCurrent(session, TouchReadState.Selecting)) {
            requestPromptStop(session)
        }
        settleSession(session)
    }

    private fun acceptSelection(session: Session, point: ScreenPoint) {
        // session.selected makes only the first point count, whichever path delivered it.
        if (!isCurrent(session, TouchReadState.Selecting) || session.selected) return
        session.selected = true
        // Zeroing the token turns any pending or queued timeout into a no-op.
        session.timeoutToken = 0
        session.selectionPoint = point
        // This makes settleSession retry maybeStartResolver after each cleanup callback, and makes
        // late show or prompt callbacks undo themselves.
        session.selectionCleanupRequested = true
        mutableState.value = TouchReadState.Resolving
        // The timer, the target and the selection prompt stop before the screen is resolved.
        requestTimerCancel(session)
        requestOverlayHide(session)
        requestPromptStop(session)
        // Usually returns without resolving, because the cleanup just issued is still pending; it
        // is retried from settleSession once those callbacks drain.
        maybeStartResolver(session)
    }

    private fun requestTimerCancel(session: Session) {
        // Nothing can be cancelled until the schedule result is known; onTimerScheduled and
        // settleSession call this again later.
        if (!session.timerScheduleSettled || session.timerCancelIssued) return
        // A Failed schedule leaves timer null, so there is nothing to cancel and the cancel counts
        // as done.
        val timer = session.timer ?: run {
            session.timerCancelSettled = true
            return
        }
        session.timerCancelIssued = true
        val operation = startOperation(session)
        runCatching {
            timer.cancel { result -> executor.execute { onTimerCancelled(session, operation, result) } }
        }.onFailure { onTimerCancelled(session, operation, TouchReadOperationResult.Failure) }
    }

    private fun onTimerCancelled(
        session: Session,
        operation: Long,
        @Suppress("UNUSED_PARAMETER") result: TouchReadOperationResult?,
    ) {
        if (!finishOperation(operation)) return
        // The cancel result is ignored; success or failure, the timer counts as drained.
        session.timerCancelSettled = true
        session.timer = null
        settleSession(session)
    }

    private fun requestOverlayHide(session: Session) {
        // Hiding waits for show to settle, so a hide is never sent while show is in flight, and it
        // is issued at most once.
        if (!session.overlayShowIssued || !session.overlayShowSettled || session.overlayHideIssued) return
        if (!session.overlayMayExist) {
            session.overlayHideSettled = true
            return
        }
        session.overlayHideIssued = true
        val operation = startOperation(session)
        runCatching {
            selection.hide { result -> executor.execute { onOverlayHidden(session, operation, result) } }
        }.onFailure { onOverlayHidden(session, operation, TouchReadOperationResult.Failure) }
    }

    private fun onOverlayHidden(
        session: Session,
        operation: Long,
        @Suppress("UNUSED_PARAMETER") result: TouchReadOperationResult,
    ) {
        if (!finishOperation(operation)) return
        session.overlayHideSettled = true
        session.overlayMayExist = false
        settleSession(session)
    }

    private fun requestPromptStop(session: Session) {
        // Same guard as the overlay: stop only after the prompt call settled, and at most once.
        if (!session.promptIssued || !session.promptSettled || session.promptStopIssued) return
        if (!session.promptMayExist) {
            session.promptStopSettled = true
            return
        }
        session.promptStopIssued = true
        val operation = startOperation(session)
        runCatching {
            // The same speech.stop serves this prompt and the spoken message; the two are told
            // apart only by the operation id and the handler they queue.
            speech.stop { result -> executor.execute { onPromptStopped(session, operation, result) } }
        }.onFailure { onPromptStopped(session, operation, TouchReadOperationResult.Failure) }
    }

    private fun onPromptStopped(
        session: Session,
        operation: Long,
        @Suppress("UNUSED_PARAMETER") result: TouchReadOperationResult,
    ) {
        if (!finishOperation(operation)) return
        session.promptStopSettled = true
        session.promptMayExist = false
        settleSession(session)
    }

    private fun maybeStartResolver(session: Session) {
        // Runs once per session, only in Resolving and only after the timer, overlay and prompt
        // are drained, so nothing from the selection phase overlaps the resolve.
        if (!isCurrent(session, TouchReadState.Resolving) || session.ending || session.resolverIssued) return
        if (!timerDrained(session) || !overlayDrained(session) || !promptDrained(session)) return
        val point = session.selectionPoint ?: return
        // Clearing the point keeps it from being resolved twice.
        session.selectionPoint = null
        session.resolverIssued = true
        val operation = startOperation(session)
        // A throw is passed on as a null result, which ends the session with ResolutionFailed.
        runCatching {
            resolver.resolve(point) { result ->
                executor.execute { onResolved(session, operation, result) }
            }
        }.onFailure { onResolved(session, operation, null) }
    }

    private fun onResolved(session: Session, operation: Long, result: TouchReadResult?) {
        if (!finishOperation(operation)) return
        session.resolverSettled = true
        // A result arriving after the session ended or closed is dropped, but resolverSettled
        // still lets the session drain.
        if (!isCurrent(session, TouchReadState.Resolving) || session.ending) {
            settleSession(session)
            return
        }
        when (result) {
            is TouchReadResult.Success -> {
                // The text waits here until the success haptic returns.
                session.pendingText = result.text
                // The highlight is not tracked as an operation; requestEnd hides it.
                result.bounds?.let(highlight::show)
                startSuccessHaptic(session)
            }
            // Each non-success result maps to its own error and the failure haptic.
            TouchReadResult.NoText -> requestEnd(session, TouchReadError.NoText, Signal.Failed)
            TouchReadResult.Sensitive -> requestEnd(session, TouchReadError.Sensitive, Signal.Failed)
            TouchReadResult.Unsupported -> requestEnd(session, TouchReadError.Unsupported, Signal.Failed)
            null -> requestEnd(session, TouchReadError.ResolutionFailed, Signal.Failed)
        }
        settleSession(session)
    }

    private fun startSuccessHaptic(session: Session) {
        if (!isCurrent(session, TouchReadState.Resolving) || session.ending) return
        val operation = startOperation(session)
        runCatching {
            haptic.selectionSucceeded { result ->
                executor.execute { onSuccessHaptic(session, operation, result) }
            }
        }.onFailure { onSuccessHaptic(session, operation, TouchReadOperationResult.Failure) }
    }

    private fun onSuccessHaptic(
        session: Session,
        operation: Long,
        result: TouchReadOperationResult,
    ) {
        if (!finishOperation(operation)) return
        when {
            // A failed success haptic ends the session before any text is spoken.
            result == TouchReadOperationResult.Failure && !session.ending ->
                requestEnd(session, TouchReadError.ResolutionFailed, Signal.Failed)
            isCurrent(session, TouchReadState.Resolving) && !session.ending -> {
                // The text is taken once and cleared before speaking; if it is null, the session
                // ends with ResolutionFailed.
                val text = session.pendingText
                session.pendingText = null
                if (text == null) {
                    requestEnd(session, TouchReadError.ResolutionFailed, Signal.Failed)
                } else {
                    startMessageSpeech(session, text)
                }
            }
        }
        settleSession(session)
    }

    private fun startMessageSpeech(session: Session, text: ReadableText) {
        // messageIssued keeps the message to one speak call per session.
        if (!isCurrent(session, TouchReadState.Resolving) || session.ending || session.messageIssued) return
        session.messageIssued = true
        val operation = startOperation(session)
        runCatching {
            speech.speak(
                text = text,
                onStarted = { result -> executor.execute { onMessageStarted(session, operation, result) } },
                onFinished = { executor.execute { onMessageFinished(session) } },
                onError = {
                    executor.execute {
                        // onError has no operation of its own: it only ends a still-current
                        // session with SpeechFailed, and an error arriving after an end does
                        // nothing.
                        if (isCurrent(session) && !session.ending) {
                            requestEnd(session, TouchReadError.SpeechFailed, Signal.Failed)
                        }
                    }
                },
            )
        }.onFailure { onMessageStarted(session, operation, TouchReadOperationResult.Failure) }
    }

    private fun onMessageStarted(
        session: Session,
        operation: Long,
        result: TouchReadOperationResult,
    ) {
        if (!finishOperation(operation)) return
        session.messageSettled = true
        // messageMayExist is set on any result, so even a failed start is followed by a stop once
        // the session ends.
        session.messageMayExist = true
        when {
            result == TouchReadOperationResult.Failure && !session.ending ->
                requestEnd(session, TouchReadError.SpeechFailed, Signal.Failed)
            // Speaking is published only when the start succeeded and the session is still
            // Resolving.
            isCurrent(session, TouchReadState.Resolving) && !session.ending ->
                mutableState.value = TouchReadState.Speaking
        }
        // If the session ended or closed before speech started, the message is stopped now,
        // because requestMessageStop skipped it while the start was pending.
        if (session.ending || !isCurrent(session, TouchReadState.Speaking)) requestMessageStop(session)
        settleSession(session)
    }

    private fun onMessageFinished(session: Session) {
        // A finished message ends the session with no error and no haptic, so it passes through
        // Stopping to Idle or Unavailable.
        if (isCurrent(session) && !session.ending) requestEnd(session)
    }

    private fun requestMessageStop(session: Session) {
        if (!session.messageIssued || !session.messageSettled || session.messageStopIssued) return
        if (!session.messageMayExist) {
            session.messageStopSettled = true
            return
        }
        session.messageStopIssued = true
        val operation = startOperation(session)
        runCatching {
            speech.stop { result ->
                executor.execute { onMessageStopped(session, operation, result) }
            }
        }.onFailure { onMessageStopped(session, operation, TouchReadOperationResult.Failure) }
    }

    private fun onMessageStopped(
        session: Session,
        operation: Long,
        @Suppress("UNUSED_PARAMETER") result: TouchReadOperationResult,
    ) {
        if (!finishOperation(operation)) return
        session.messageStopSettled = true
        session.messageMayExist = false
        settleSession(session)
    }

    private fun onTimeout(session: Session, token: Long) {
        // timeoutToken drops stale timeouts that arrive after the selection or the session ended.
        if (!isCurrent(session, TouchReadState.Selecting) || session.ending || token == 0L ||
            session.timeoutToken != token
        ) {
            return
        }
        // A timeout ends with TimedOut but plays the stopped haptic, not the failed one.
        requestEnd(session, TouchReadError.TimedOut, Signal.Stopped)
    }

    private fun requestEnd(
        session: Session,
        error: TouchReadError? = null,
        signal: Signal = Signal.None,
    ) {
        // The identity check and the ending flag make every later end request a no-op, so the
        // first cause decides the published error and the haptic.
        if (active !== session || session.ending) return
        session.ending = true
        // Clearing the token, point and text keeps any queued timeout, resolve or speak from
        // starting.
        session.timeoutToken = 0
        session.selectionPoint = null
        session.pendingText = null
        // Hiding the highlight is not awaited, and a throw from it is dropped.
        runCatching { highlight.hide() }
        session.terminalError = error
        // Error with the cause, otherwise Stopping; this stays published until settleSession
        // releases the session.
        mutableState.value = error?.let(TouchReadState::Error) ?: TouchReadState.Stopping

        // Each request acts only on a resource whose start has settled; the rest are picked up by
        // settleSession as their callbacks arrive.
        requestTimerCancel(session)
        requestOverlayHide(session)
        requestPromptStop(session)
        requestMessageStop(session)
        requestResolverCancel(session)
        startTerminalHaptic(session, signal)
        // This releases the session at once when no operation is open and every resource is
        // already drained.
        settleSession(session)
    }

    private fun requestResolverCancel(session: Session) {
        // Cancel is sent only while resolve is outstanding, and at most once; it is not tracked,
        // so the session still waits for the callback of resolve itself to drain.
        if (!session.resolverIssued || session.resolverSettled || session.resolverCancelIssued) return
        session.resolverCancelIssued = true
        runCatching { resolver.cancel() }
    }

    private fun startTerminalHaptic(session: Session, signal: Signal) {
        // Signal.None plays nothing; a finished message, screen lock, configuration change,
        // unavailability and close all end this way.
        if (signal == Signal.None || session.terminalHapticIssued) return
        session.terminalHapticIssued = true
        val operation = startOperation(session)
        // The haptic result is ignored; its completion only marks the operation done.
        val callback: (TouchReadOperationResult) -> Unit = {
            executor.execute { onTerminalHaptic(session, operation) }
        }
        runCatching {
            when (signal) {
                Signal.Failed -> haptic.failed(callback)
                Signal.Stopped -> haptic.stopped(callback)
                Signal.None -> Unit
            }
        }.onFailure { onTerminalHaptic(session, operation) }
    }

    private fun onTerminalHaptic(session: Session, operation: Long) {
        if (!finishOperation(operation)) return
        session.terminalHapticSettled = true
        settleSession(session)
    }

    // Before an end, the only work is to retry the resolver once the selection cleanup may have
    // drained.
    private fun settleSession(session: Session) {
        if (!session.ending) {
            if (session.selectionCleanupRequested) maybeStartResolver(session)
            return
        }
        // requestEnd starts the real cleanup. Keeping this idempotent request in the one settling
        // entry makes every non-terminal async completion push the cancellation forward.
        requestTimerCancel(session)
        requestOverlayHide(session)
        requestPromptStop(session)
        requestMessageStop(session)
        // pendingOperations covers calls such as resolve and the haptics, which have no drain
        // flag; resourcesDrained covers the four resources that need cleanup.
        if (session.pendingOperations != 0 || !resourcesDrained(session)) return

        // The identity check keeps a later settle of an already released session from touching
        // active or the state.
        if (active === session) {
            active = null
            // unavailableReason is read now, so a reason set or cleared while the session drained
            // decides between Unavailable and Idle.
            mutableState.value = unavailableReason?.let(TouchReadState::Unavailable) ?: TouchReadState.Idle
            session.terminalError?.let { error ->
                // The terminal error is sent before speech is closed.
                runCatching { onTerminalError(error) }
            }
        }
        // Called on every settle, including after release; it acts only once close was requested.
        maybeCloseSpeech()
    }

    private fun resourcesDrained(session: Session): Boolean =
        timerDrained(session) && overlayDrained(session) && promptDrained(session) && messageDrained(session)

    // A timer counts as drained if it was never scheduled, or once its schedule settled and either
    // no timer resulted or the cancel returned; && binds tighter than ||.
    private fun timerDrained(session: Session): Boolean =
        !session.timerScheduleIssued ||
            session.timerScheduleSettled &&
            (session.timer == null || session.timerCancelSettled)

    // Overlay, prompt and message share one rule: drained if never started, or settled and then
    // either known absent or hidden or stopped.
    private fun overlayDrained(session: Session): Boolean =
        !session.overlayShowIssued ||
            session.overlayShowSettled && (!session.overlayMayExist || session.overlayHideSettled)

    private fun promptDrained(session: Session): Boolean =
        !session.promptIssued ||
            session.promptSettled && (!session.promptMayExist || session.promptStopSettled)

    private fun messageDrained(session: Session): Boolean =
        !session.messageIssued ||
            session.messageSettled && (!session.messageMayExist || session.messageStopSettled)

    private fun maybeCloseSpeech() {
        // Speech closes only after close was requested and no session is active, and only once.
        if (!closeRequested || active != null || speechCloseIssued) return
        speechCloseIssued = true
        // This operation has no session, so it counts in operations but in no session's
        // pendingOperations.
        val operation = startOperation()
        runCatching {
            speech.close { result -> executor.execute { onSpeechClosed(operation, result) } }
        }.onFailure { onSpeechClosed(operation, TouchReadOperationResult.Failure) }
    }

    private fun onSpeechClosed(
        operation: Long,
        @Suppress("UNUSED_PARAMETER") result: TouchReadOperationResult,
    ) {
        if (!finishOperation(operation)) return
        speechCloseFinished = true
        // finishOperation ran before speechCloseFinished was set, so its own completion check
        // could not pass; the check is repeated here.
        if (closeRequested && active == null && operations.isEmpty()) {
            mutableState.value = TouchReadState.Idle
            closeCompletion.complete()
        }
    }

    private fun startOperation(session: Session? = null): Long {
        val id = ++nextOperationId
        operations[id] = PendingOperation(session)
        // With a null session the id is tracked only in operations.
        session?.pendingOperations++
        return id
    }

    private fun finishOperation(id: Long): Boolean {
        // Unknown ids return false, so each handler body runs once per operation.
        val operation = operations.remove(id) ?: return false
        operation.session?.let { it.pendingOperations-- }
        // Covers operations still open when speech.close returned: whichever finishes last
        // completes the close.
        if (closeRequested && active == null && speechCloseFinished && operations.isEmpty()) {
            mutableState.value = TouchReadState.Idle
            closeCompletion.complete()
        }
        return true
    }

    // With no phase, only identity, close and ending are checked; with a phase, the published
    // state must match too.
    private fun isCurrent(session: Session, phase: TouchReadState? = null): Boolean =
        active === session && !closeRequested && !session.ending &&
            (phase == null || mutableState.value == phase)

    private data class PendingOperation(val session: Session?)

    // Per-session progress flags: each resource moves from issued to settled for its start and for
    // its cleanup, and a MayExist flag records whether cleanup must be sent.
    private class Session(val id: Long) {
        var ending = false
        var selected = false
        // 0 means no timeout may fire; a positive value matches the one schedule in flight.
        var timeoutToken = 0L
        // Count of this session's open operations; the session is released only at 0.
        var pendingOperations = 0

        var timerScheduleIssued = false
        var timerScheduleSettled = false
        var timerCancelIssued = false
        var timerCancelSettled = false
        var timer: TouchReadTimer? = null

        var overlayShowIssued = false
        var overlayShowSettled = false
        var overlayHideIssued = false
        var overlayHideSettled = false
        var overlayMayExist = false

        var promptIssued = false
        var promptSettled = false
        var promptStopIssued = false
        var promptStopSettled = false
        var promptMayExist = false

        var selectionPoint: ScreenPoint? = null
        var selectionCleanupRequested = false
        var resolverIssued = false
        var resolverSettled = false
        var resolverCancelIssued = false

        var messageIssued = false
        var messageSettled = false
        var messageStopIssued = false
        var messageStopSettled = false
        var messageMayExist = false
        var pendingText: ReadableText? = null

        // Passed to onTerminalError when the session is released; null for ends without an error.
        var terminalError: TouchReadError? = null
        var terminalHapticIssued = false
        var terminalHapticSettled = false
    }

    // Chooses the haptic requestEnd plays; None plays nothing.
    private enum class Signal { None, Failed, Stopped }

    private companion object {
        /** Timeout of the selection phase, in milliseconds. */
        const val TIMEOUT: Long = 15_000L
    }
}
