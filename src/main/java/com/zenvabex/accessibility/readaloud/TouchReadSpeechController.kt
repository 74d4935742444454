/*
 * Drives touch-read speech through a TtsCoordinator and tracks at most one active request, guarded
 * by the instance monitor. Each prompt or speak on an open controller bumps a session number and
 * replaces the active request, so completions from an earlier utterance fail the session check and
 * are dropped. Prompts run at the navigation rate and only report acceptance, while messages run
 * at the stored message rate and end in at most one onFinished or onError call. Caller callbacks
 * are wrapped in runCatching, so a throwing callback does not escape. After a successful close,
 * prompt and speak report Failure and rate changes return false.
 */
package com.zenvabex.accessibility.readaloud

import com.zenvabex.accessibility.tts.SpeechCompletion
import com.zenvabex.accessibility.tts.SpeechPriority
import com.zenvabex.accessibility.tts.TtsCoordinator
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

internal class TouchReadSpeechController(
    private val ttsCoordinator: TtsCoordinator,
    private val navigationRate: Float = NAVIGATION_RATE,
    initialMessageRate: MessageSpeechRate = MessageSpeechRate.Normal,
) : TouchReadSpeechPort {
    /**
     * Completions are matched to their request by this number: a prompt takes session 1, a
     * following speak takes 2, and the late prompt completion carrying 1 then leaves request 2
     * alone.
     */
    private var nextSession = 0L
    private var activeRequest: ActiveRequest? = null
    private var closed = false
    /**
     * Kept even while no message plays, because speak pushes it to the coordinator before each new
     * message.
     */
    var messageRate: MessageSpeechRate = initialMessageRate
        private set

    @Synchronized
    override fun prompt(onComplete: (TouchReadOperationResult) -> Unit) {
        if (closed) {
            acknowledge(onComplete, TouchReadOperationResult.Failure)
            return
        }
        nextSession += 1
        val session = nextSession
        // validRateOr falls back to NAVIGATION_RATE when the configured rate is zero, negative,
        // NaN or infinite.
        ttsCoordinator.updateSpeechRate(navigationRate.validRateOr(NAVIGATION_RATE))
        // The prompt request carries no callbacks; it exists so that stop can target the Guidance
        // priority and so that the prompt's completion can clear it.
        activeRequest = ActiveRequest(
            session = session,
            priority = SpeechPriority.Guidance,
            onFinished = null,
            onError = null,
        )
        val accepted = runCatching {
            ttsCoordinator.speakPriority(
                text = SELECT_PROMPT,
                priority = SpeechPriority.Guidance,
            ) { completion ->
                onPromptCompletion(session, completion)
            }
        }.getOrElse {
            clearSession(session)
            acknowledge(onComplete, TouchReadOperationResult.Failure)
            return
        }
        // speakPriority reports acceptance as a Boolean, and a rejected prompt leaves no active
        // request behind.
        if (!accepted) {
            clearSession(session)
        }
        acknowledge(
            onComplete,
            if (accepted) {
                TouchReadOperationResult.Success
            } else {
                TouchReadOperationResult.Failure
            },
        )
    }

    @Synchronized
    override fun speak(
        text: ReadableText,
        onStarted: (TouchReadOperationResult) -> Unit,
        onFinished: () -> Unit,
        onError: () -> Unit,
    ) {
        if (closed) {
            acknowledge(onStarted, TouchReadOperationResult.Failure)
            runCatching { onError() }
            return
        }
        // This is set before speaking, so the message uses the latest messageRate instead of the
        // navigation rate a prompt may have left in place.
        ttsCoordinator.updateSpeechRate(messageRate.validatedRate())
        nextSession += 1
        val request = ActiveRequest(
            session = nextSession,
            priority = SpeechPriority.TouchRead,
            onFinished = onFinished,
            onError = onError,
        )
        activeRequest = request
        val accepted = runCatching {
            ttsCoordinator.speakPriority(
                text = text.value,
                priority = SpeechPriority.TouchRead,
            ) { completion ->
                onMessageCompletion(request, completion)
            }
        }.getOrElse {
            // After a throw the caller still gets a Failure start acknowledgment. Marking the
            // start as acknowledged lets the Failed completion reach onError instead of being
            // buffered.
            acknowledge(onStarted, TouchReadOperationResult.Failure)
            request.startedAcknowledged = true
            onMessageCompletion(request, SpeechCompletion.Failed)
            return
        }

        acknowledge(
            onStarted,
            if (accepted) {
                TouchReadOperationResult.Success
            } else {
                TouchReadOperationResult.Failure
            },
        )
        // A completion fired synchronously from inside speakPriority on this thread is held in
        // pendingCompletion until this point. Other threads cannot enter onMessageCompletion until
        // speak releases the monitor.
        request.startedAcknowledged = true
        request.pendingCompletion?.let { completion ->
            request.pendingCompletion = null
            deliverBufferedTerminal(request, completion)
        }
        // If a buffered completion already fired a terminal callback, the completed flag stops
        // this Failed from calling onError a second time.
        if (!accepted) {
            onMessageCompletion(request, SpeechCompletion.Failed)
        }
    }

    @Synchronized
    override fun stop(onComplete: (TouchReadOperationResult) -> Unit) {
        // Clearing the request first makes any later completion of the stopped utterance fail the
        // session check, so neither onFinished nor onError runs after stop. Success is reported
        // even when nothing was active.
        val request = activeRequest
        activeRequest = null
        runCatching {
            request?.priority?.let { priority ->
                ttsCoordinator.stopPriority(priority)
            }
        }.onSuccess {
            acknowledge(onComplete, TouchReadOperationResult.Success)
        }.onFailure {
            acknowledge(onComplete, TouchReadOperationResult.Failure)
        }
    }

    @Synchronized
    override fun close(onComplete: (TouchReadOperationResult) -> Unit) {
        if (closed) {
            acknowledge(onComplete, TouchReadOperationResult.Success)
            return
        }
        // closed is set only after ttsCoordinator.close returns, so a failed close leaves the
        // controller open and a later close tries again.
        runCatching {
            ttsCoordinator.close()
            closed = true
            activeRequest = null
        }.onSuccess {
            acknowledge(onComplete, TouchReadOperationResult.Success)
        }.onFailure {
            acknowledge(onComplete, TouchReadOperationResult.Failure)
        }
    }

    @Synchronized
    private fun onPromptCompletion(
        session: Long,
        @Suppress("UNUSED_PARAMETER") completion: SpeechCompletion,
    ) {
        // Any kind of completion ends the prompt, but it clears the active request only while that
        // request still belongs to the prompt's session.
        if (closed) return
        val current = activeRequest ?: return
        if (current.session == session) {
            clearSession(session)
        }
    }

    @Synchronized
    private fun onMessageCompletion(
        request: ActiveRequest,
        completion: SpeechCompletion,
    ) {
        if (closed) return
        val current = activeRequest ?: return
        if (current.session != request.session) return
        // A completion arriving before onStarted was acknowledged is held until then.
        if (!request.startedAcknowledged) {
            request.pendingCompletion = completion
            return
        }
        deliverTerminal(request, completion)
    }

    private fun deliverBufferedTerminal(
        request: ActiveRequest,
        completion: SpeechCompletion,
    ) {
        deliverTerminal(request, completion)
    }

    private fun deliverTerminal(
        request: ActiveRequest,
        completion: SpeechCompletion,
    ) {
        // compareAndSet lets each request fire at most one terminal callback, even when both a
        // buffered and a direct completion reach it.
        if (!request.completed.compareAndSet(false, true)) return
        if (activeRequest?.session == request.session) {
            activeRequest = null
        }
        when (completion) {
            SpeechCompletion.Finished -> request.onFinished?.let { onFinished ->
                runCatching { onFinished() }
            }

            SpeechCompletion.Failed -> request.onError?.let { onError ->
                runCatching { onError() }
            }

            // A Stopped completion ends the request silently, without calling onFinished or
            // onError.
            SpeechCompletion.Stopped -> Unit
        }
    }

    private fun clearSession(session: Long) {
        if (activeRequest?.session == session) {
            activeRequest = null
        }
    }

    private fun acknowledge(
        callback: (TouchReadOperationResult) -> Unit,
        result: TouchReadOperationResult,
    ) {
        runCatching { callback(result) }
    }

    @Synchronized
    fun changeMessageRate(value: MessageSpeechRate): Boolean {
        if (closed) return false
        messageRate = value
        return if (activeRequest?.priority == SpeechPriority.TouchRead) {
            ttsCoordinator.changeActiveSpeechRate(
                rate = value.validatedRate(),
                priority = SpeechPriority.TouchRead,
            )
        } else {
            ttsCoordinator.updateSpeechRate(value.validatedRate())
            true
        }
    }

    internal val currentTextForTest: String?
        get() = null

    /**
     * Per-request state, read and written only by methods that run while holding the controller
     * monitor.
     */
    private class ActiveRequest(
        val session: Long,
        val priority: SpeechPriority,
        val onFinished: (() -> Unit)?,
        val onError: (() -> Unit)?,
        val completed: AtomicBoolean = AtomicBoolean(false),
        var startedAcknowledged: Boolean = false,
        var pendingCompletion: SpeechCompletion? = null,
    )

    private companion object {
        const val MESSAGE_RATE = 0.72f
        const val NAVIGATION_RATE = 0.88f
        const val SELECT_PROMPT =
            "\uc77d\uace0 \uc2f6\uc740 \ub300\ud654\ubc15\uc2a4\ub97c \ud55c \ubc88 \ub20c\ub7ec\uc8fc\uc138\uc694."
    }
}

/**
 * abs(this) <= Float.MAX_VALUE is false for NaN and both infinities, and this > 0f rejects zero
 * and negatives. So 1.2f stays 1.2f, while 0f, -1f and Float.NaN become fallback.
 */
internal fun Float.validRateOr(fallback: Float): Float {
    return if (abs(this) <= Float.MAX_VALUE && this > 0f) this else fallback
}
