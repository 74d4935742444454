/*
 * Runs a one-shot exit sequence. A request moves the state from Idle to Announcing, fires a
 * haptic, cancels pending actions and speaks an announcement. The announcement ends on the first
 * of these: a terminal speech state, a two-second timeout, the speech owner becoming unavailable,
 * or speech refusing or throwing. finishAnnouncement claims the Announcing-to-Cleaning step under
 * a lock, so only its first caller runs cleanup. It then resets magnification, hides the
 * presentation, marks the session exited, releases screen work, closes speech and navigates home,
 * ending in Finished. Each step is wrapped so that a failure is reported and the rest still run.
 */
package com.zenvabex.accessibility.exit

import android.content.Context
import com.zenvabex.accessibility.accessibility.WangNuniSessionGate
import com.zenvabex.accessibility.tts.TtsCoordinator
import com.zenvabex.accessibility.tts.TtsUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class WangNuniExitCoordinator(
    private val scope: CoroutineScope,
    private val haptic: ExitHaptic,
    private val pendingActions: ExitPendingActions,
    private val speech: ExitSpeech,
    private val exitAnnouncement: String,
    private val magnificationReset: ExitMagnificationReset,
    private val presentation: ExitPresentation,
    private val sessionGate: WangNuniSessionGate,
    private val screenCleanup: ExitScreenCleanup,
    private val homeNavigator: HomeNavigator,
    private val timeoutScheduler: ExitTimeoutScheduler =
        CoroutineExitTimeoutScheduler(scope),
    private val onCleanupFailure: (Throwable) -> Unit = {},
) {
    // Guards state changes and the speechObservation and timeout fields, which the caller, the
    // speech collector and the timeout callback can reach at the same time.
    private val stateLock = Any()
    private val mutableState = MutableStateFlow<ExitState>(ExitState.Idle)

    val state: StateFlow<ExitState> = mutableState
    private var speechObservation: Job? = null
    private var timeout: AutoCloseable? = null

    fun requestExit(): ExitRequestResult {
        synchronized(stateLock) {
            // Any state but Idle returns Busy, including Finished, so each coordinator runs the
            // exit at most once.
            if (mutableState.value != ExitState.Idle) return ExitRequestResult.Busy
            mutableState.value = ExitState.Announcing
        }

        safely { haptic.perform() }
        safely { pendingActions.cancelPending() }
        // A throw from speakGuidance is treated like a refusal, so cleanup starts at once instead
        // of waiting for the timeout.
        val accepted = try {
            speech.speakGuidance(exitAnnouncement)
        } catch (cause: Throwable) {
            reportCleanupFailure(cause)
            false
        }

        if (!accepted) {
            finishAnnouncement()
        } else {
            observeSpeechTerminalState()
            armTimeout()
        }
        return ExitRequestResult.Handled
    }

    internal fun onSpeechOwnerUnavailable() {
        finishAnnouncement()
    }

    private fun observeSpeechTerminalState() {
        // UNDISPATCHED runs the collector on the calling thread up to its first suspension, so a
        // speech state that is already terminal finishes the announcement before this method goes
        // on.
        val observation = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            speech.state.collect { current ->
                if (current.isExitTerminal()) finishAnnouncement()
            }
        }
        // The announcement may already have finished while the observer started.
        val retained = synchronized(stateLock) {
            if (mutableState.value == ExitState.Announcing) {
                speechObservation = observation
                true
            } else {
                false
            }
        }
        // The job is cancelled here because finishAnnouncement already ran and found no stored job
        // to cancel.
        if (!retained) observation.cancel()
    }

    private fun armTimeout() {
        val scheduled = try {
            // If scheduling throws, nothing bounds the wait, so the announcement is finished right
            // away rather than left to depend on speech alone.
            timeoutScheduler.schedule(EXIT_SPEECH_TIMEOUT_MILLIS, ::finishAnnouncement)
        } catch (cause: Throwable) {
            reportCleanupFailure(cause)
            finishAnnouncement()
            return
        }
        // Keep the timeout only while still announcing; otherwise release it right away.
        val retained = synchronized(stateLock) {
            if (mutableState.value == ExitState.Announcing) {
                timeout = scheduled
                true
            } else {
                false
            }
        }
        if (!retained) safely { scheduled.close() }
    }

    private fun finishAnnouncement() {
        val (observation, scheduled) = synchronized(stateLock) {
            // Later callers return here. For example, a timeout firing after speech finished sees
            // Cleaning and does nothing.
            if (mutableState.value != ExitState.Announcing) return
            mutableState.value = ExitState.Cleaning
            // Both handles are taken and nulled inside the lock but cancelled outside it, so no
            // user code runs while the lock is held.
            speechObservation.also { speechObservation = null } to
                timeout.also { timeout = null }
        }
        observation?.let { safely { it.cancel() } }
        scheduled?.let { safely { it.close() } }

        safely { magnificationReset.reset() }
        safely { presentation.hide() }
        safely { presentation.release() }
        safely { sessionGate.markExited() }
        safely { screenCleanup.releaseRegisteredWork() }
        // Speech is closed only after its collector was cancelled above, so the close does not
        // feed back into this method.
        safely { speech.close() }
        // NavigatingHome is published before goHome runs, and Finished is set even if goHome
        // throws, because safely absorbs the failure.
        synchronized(stateLock) { mutableState.value = ExitState.NavigatingHome }
        safely { homeNavigator.goHome() }
        synchronized(stateLock) { mutableState.value = ExitState.Finished }
    }

    private inline fun safely(action: () -> Unit) {
        try {
            action()
        } catch (cause: Throwable) {
            reportCleanupFailure(cause)
        }
    }

    private fun reportCleanupFailure(cause: Throwable) {
        // Exceptions from the failure callback itself are swallowed, so reporting can never
        // interrupt the cleanup chain.
        try {
            onCleanupFailure(cause)
        } catch (_: Throwable) {
        }
    }

    private companion object {
        /**
         * Upper bound on how long the exit waits for the announcement to reach a terminal speech
         * state.
         */
        const val EXIT_SPEECH_TIMEOUT_MILLIS = 2_000L
    }
}

/**
 * Builds a coordinator for an activity, giving app-context services and a presentation whose hide
 * and release do nothing.
 */
internal fun createActivityExitCoordinator(
    context: Context,
    scope: CoroutineScope,
    ttsCoordinator: TtsCoordinator,
    exitAnnouncement: String,
    haptic: ExitHaptic,
    cancelPending: () -> Unit,
    resetMagnification: () -> Unit,
): WangNuniExitCoordinator =
    WangNuniExitCoordinator(
        scope = scope,
        haptic = haptic,
        pendingActions = ExitPendingActions(cancelPending),
        speech = TtsExitSpeech(ttsCoordinator),
        exitAnnouncement = exitAnnouncement,
        magnificationReset = ExitMagnificationReset(resetMagnification),
        presentation =
            object : ExitPresentation {
                override fun hide() = Unit

                override fun release() = Unit
            },
        sessionGate = WangNuniSessionGate(context.applicationContext),
        screenCleanup = WangNuniExitCleanupRegistry.instance,
        homeNavigator = AndroidHomeNavigator(context.applicationContext),
    )

/**
 * Failures, missing Korean support and empty text count as terminal, so the exit never waits on
 * broken speech, while Stopped and Ready keep it waiting.
 */
internal fun TtsUiState.isExitTerminal(): Boolean =
    when (this) {
        TtsUiState.Finished,
        TtsUiState.KoreanUnavailable,
        TtsUiState.InitializationFailed,
        TtsUiState.PlaybackFailed,
        TtsUiState.EmptyText,
        -> true

        TtsUiState.Uninitialized,
        TtsUiState.Initializing,
        TtsUiState.Ready,
        TtsUiState.Speaking,
        TtsUiState.Stopped,
        -> false
    }
