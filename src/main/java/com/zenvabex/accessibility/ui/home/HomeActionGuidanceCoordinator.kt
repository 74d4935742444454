/*
 * Ties each home-screen action to haptic feedback, a spoken guidance phrase and a delayed run of
 * the action, with every newer call superseding older work. A generation counter guarded by one
 * lock stamps each request. submit, cancelPending and close each bump the counter, drop the
 * pending delayed launch and ask for speech to stop. A single drain loop, entered only by the
 * caller that claims the processing slot, stops speech first and then handles the latest ready
 * request. The delayed launch runs the action only if its generation is still current when the
 * wait ends.
 */
package com.zenvabex.accessibility.ui.home

import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.tts.SpeechRate
import com.zenvabex.accessibility.tts.TtsCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wait after speakGuidance starts before the action runs, passed to delay.await in
 * scheduleExecution.
 */
private const val EXECUTION_DELAY_MS = 400L

/**
 * 홈 주요 버튼의 음성 안내와 실제 실행을 연결하는 조정자입니다.
 *
 * 새 입력은 이전 안내와 pending 실행을 즉시 취소합니다. 최신 요청만 보존하며,
 * processing flag 하나로 drain 루프가 동시에 하나만 실행되도록 합니다.
 */
internal class HomeActionGuidanceCoordinator(
    private val scope: CoroutineScope,
    private val ttsCoordinator: TtsCoordinator,
    private val guidanceEnabled: () -> Boolean,
    private val speechRate: () -> SpeechRate,
    private val haptic: ActionGuidanceHaptic,
    private val delay: ActionGuidanceDelay = ActionGuidanceDelay { millis -> delay(millis) },
) : AutoCloseable {
    // Guards every mutable field below; external calls such as haptic, TTS and execute are made
    // outside it.
    private val stateLock = Any()
    // Any work whose stamp no longer equals this value is stale and gets dropped by isCurrent or
    // commitExecution.
    private var generation = 0L
    private var latestRequest: GuidanceRequest? = null
    private var pendingLaunch: Job? = null
    // The single drain slot: true while one caller is inside drainWork, so other callers only
    // enqueue state and return.
    private var processing = false
    private var closed = false
    // Tells the drain loop to call ttsCoordinator.stop before taking any request.
    private var stopSpeechRequested = false

    /**
     * 이전 안내와 pending 실행을 취소하고, 햅틱을 수행한 뒤 새 요청을 안내합니다.
     */
    fun submit(action: HomeAction, phrase: String, execute: () -> Unit) {
        // The request is stored with ready=false so a drain already running on another thread
        // skips it until the haptic finishes.
        val transition = synchronized(stateLock) {
            // close 이후의 제출은 조용히 무시합니다.
            if (closed) return

            generation += 1
            val requestGeneration = generation
            val previousLaunch = pendingLaunch
            pendingLaunch = null
            latestRequest = GuidanceRequest(
                generation = requestGeneration,
                phrase = phrase,
                execute = execute,
                ready = false,
            )
            stopSpeechRequested = true
            SubmitTransition(generation = requestGeneration, previousLaunch = previousLaunch)
        }
        // Cancelled outside the lock, so no Job code runs while stateLock is held.
        transition.previousLaunch?.cancel()
        // 햅틱 실패는 안내와 실행을 막지 않도록 무시합니다.
        runCatching { haptic.perform(action) }

        // Marks the request ready only if nothing newer arrived during the haptic; if this call
        // got generation 5 and another submit took 6 meanwhile, the check fails and only request 6
        // is left.
        val shouldDrain = synchronized(stateLock) {
            val request = latestRequest
            if (!closed &&
                generation == transition.generation &&
                request?.generation == transition.generation
            ) {
                latestRequest = request.copy(ready = true)
            }
            // Usually claims the slot even if the request was superseded, because
            // stopSpeechRequested is true; it returns false only when another caller is already
            // draining.
            tryBeginDrainLocked()
        }
        if (shouldDrain) {
            drainWork()
        }
    }

    /**
     * 대기 중인 요청과 지연 실행을 취소하고 현재 안내를 멈춥니다.
     */
    fun cancelPending() {
        val transition = synchronized(stateLock) {
            if (closed) return

            generation += 1
            val previousLaunch = pendingLaunch
            pendingLaunch = null
            // With no request left, a drain triggered here only stops speech.
            latestRequest = null
            stopSpeechRequested = true
            CancelTransition(previousLaunch = previousLaunch, shouldDrain = tryBeginDrainLocked())
        }
        transition.previousLaunch?.cancel()
        if (transition.shouldDrain) {
            drainWork()
        }
    }

    /**
     * 이후 요청을 무시하고, 대기 중인 실행과 현재 안내를 정리합니다.
     */
    override fun close() {
        val transition = synchronized(stateLock) {
            if (closed) return

            // Set first so isCurrent and commitExecution reject all outstanding work, including a
            // delayed launch that has already started.
            closed = true
            generation += 1
            val previousLaunch = pendingLaunch
            pendingLaunch = null
            latestRequest = null
            stopSpeechRequested = true
            CancelTransition(previousLaunch = previousLaunch, shouldDrain = tryBeginDrainLocked())
        }
        transition.previousLaunch?.cancel()
        if (transition.shouldDrain) {
            drainWork()
        }
    }

    // Claims one step at a time under the lock and runs it outside the lock, so the lock is never
    // held during TTS or execute.
    private fun drainWork() {
        var firstFailure: Throwable? = null

        // The outer loop rechecks after releasing the slot because callers that found processing
        // true returned without draining, and their work would otherwise be stranded.
        do {
            var activeWork: DrainWork? = null
            try {
                try {
                    while (true) {
                        val work = synchronized(stateLock) {
                            if (stopSpeechRequested) {
                                stopSpeechRequested = false
                                DrainWork.StopSpeech
                            } else {
                                val request = latestRequest
                                if (request == null || !request.ready) {
                                    DrainWork.Done
                                } else {
                                    // Removed before processing, so each request is processed at
                                    // most once.
                                    latestRequest = null
                                    DrainWork.Process(request)
                                }
                            }
                        }
                        activeWork = work
                        when (work) {
                            DrainWork.StopSpeech -> ttsCoordinator.stop()
                            is DrainWork.Process -> process(work.request)
                            DrainWork.Done -> break
                        }
                        activeWork = null
                    }
                } catch (failure: Throwable) {
                    // 처리 중이던 요청이 아직 최신이면 세대를 올려 대기 실행을 취소하고
                    // 현재 안내의 정지를 요청합니다.
                    val launchToCancel = synchronized(stateLock) {
                        // Only a failed request that is still current is invalidated; if a newer
                        // submit or cancel has already taken over, its state is left alone.
                        val request = (activeWork as? DrainWork.Process)?.request
                        if (request != null && !closed && generation == request.generation) {
                            generation += 1
                            val previousLaunch = pendingLaunch
                            pendingLaunch = null
                            latestRequest = null
                            stopSpeechRequested = true
                            previousLaunch
                        } else {
                            null
                        }
                    }
                    // The failure is recorded and the slot is then released, so work queued by
                    // other callers still gets drained before the error is rethrown.
                    firstFailure = firstFailure.withFailure(failure)
                    launchToCancel?.let { launch ->
                        try {
                            launch.cancel()
                        } catch (cancelFailure: Throwable) {
                            firstFailure = firstFailure.withFailure(cancelFailure)
                        }
                    }
                }
            } catch (failure: Throwable) {
                // 예외로 빠져나가더라도 실행 슬롯은 반납합니다.
                synchronized(stateLock) {
                    processing = false
                    tryBeginDrainLocked()
                }
                throw failure
            }

            // 슬롯을 반납하면서, 그 사이 쌓인 작업이 있으면 같은 잠금에서 다시 확보합니다.
            val continueDraining = synchronized(stateLock) {
                processing = false
                tryBeginDrainLocked()
            }
        } while (continueDraining)

        // 처리 중 모은 실패는 마지막에 한 번에 전파합니다.
        firstFailure?.let { throw it }
    }

    // Rechecks the generation after each external call, since guidanceEnabled, speechRate and the
    // TTS calls run without the lock and a newer submit can arrive during any of them.
    private fun process(request: GuidanceRequest) {
        if (!isCurrent(request.generation)) return

        val enabled = guidanceEnabled()
        if (!isCurrent(request.generation)) return
        if (!enabled) {
            // 안내가 꺼져 있으면 현재 발화를 멈추고 지연 없이 실행한다.
            ttsCoordinator.stop()
            if (!isCurrent(request.generation)) return
            // With guidance off, the action runs synchronously on the thread that is draining.
            if (commitExecution(request.generation)) request.execute()
            return
        }

        val rate = speechRate()
        if (!isCurrent(request.generation)) return
        ttsCoordinator.updateSpeechRate(rate.value)
        if (!isCurrent(request.generation)) return
        ttsCoordinator.speakGuidance(request.phrase)
        if (!isCurrent(request.generation)) return
        scheduleExecution(request)
    }

    private fun scheduleExecution(request: GuidanceRequest) {
        // LAZY so the job is recorded as pendingLaunch before it can run, or discarded unstarted
        // if a newer generation already exists.
        val launch = scope.launch(start = CoroutineStart.LAZY) {
            // 안내 후 지연을 기다린 뒤, 여전히 최신 세대일 때만 실행합니다.
            delay.await(EXECUTION_DELAY_MS)
            if (commitExecution(request.generation)) {
                request.execute()
            }
        }
        val shouldStart = synchronized(stateLock) {
            if (closed || generation != request.generation) {
                false
            } else {
                pendingLaunch = launch
                true
            }
        }
        if (shouldStart) {
            launch.start()
        } else {
            launch.cancel()
        }
    }

    private fun isCurrent(requestGeneration: Long): Boolean =
        synchronized(stateLock) {
            !closed && generation == requestGeneration
        }

    // Clearing pendingLaunch on commit means a later submit or cancel does not try to cancel a job
    // that is already executing.
    private fun commitExecution(requestGeneration: Long): Boolean =
        synchronized(stateLock) {
            if (closed || generation != requestGeneration) {
                false
            } else {
                pendingLaunch = null
                true
            }
        }

    // Must be called with stateLock held. It claims the slot only when it is free and either a
    // speech stop is pending or a ready request is waiting.
    private fun tryBeginDrainLocked(): Boolean {
        if (processing) return false

        if (!stopSpeechRequested) {
            val request = latestRequest
            if (request == null || !request.ready) return false
        }
        processing = true
        return true
    }

    // One drain step, chosen under the lock in priority order: stop speech, then process, then
    // done.
    private sealed interface DrainWork {
        data object StopSpeech : DrainWork
        data class Process(val request: GuidanceRequest) : DrainWork
        data object Done : DrainWork
    }

    private data class GuidanceRequest(
        /**
         * 단조 증가하는 최신성 토큰입니다. 오래된 요청은 이 세대 값으로 폐기합니다.
         */
        val generation: Long,
        val phrase: String,
        val execute: () -> Unit,
        /**
         * 햅틱 처리가 끝나 drain 루프가 이 요청을 처리해도 되는지 나타냅니다.
         */
        val ready: Boolean,
    )

    private data class SubmitTransition(
        val generation: Long,
        val previousLaunch: Job?,
    )

    private data class CancelTransition(
        val previousLaunch: Job?,
        /**
         * 잠금 안에서 슬롯을 확보한 경우에만 배출 작업을 시작합니다.
         */
        val shouldDrain: Boolean,
    )
}

/** Returns [error] when there is no failure yet, otherwise keeps this failure and suppresses [error] on it. */
private fun Throwable?.withFailure(error: Throwable): Throwable =
    this?.also { if (it !== error) it.addSuppressed(error) } ?: error

/**
 * Picks the guidance phrase string resource for an action, one resource per branch.
 */
fun HomeAction.guidancePhraseResource(): Int =
    when (this) {
        HomeAction.OpenMagnification -> R.string.guidance_open_magnification
        HomeAction.OpenKakao -> R.string.guidance_open_kakao
        HomeAction.OpenPhone -> R.string.guidance_open_phone
        HomeAction.OpenMessages -> R.string.guidance_open_messages
        HomeAction.OpenContacts -> R.string.guidance_open_contacts
        HomeAction.OpenCamera -> R.string.guidance_open_camera
        HomeAction.OpenReader -> R.string.guidance_open_reader
        HomeAction.OpenGuardianSettings -> R.string.guidance_open_guardian_settings
        HomeAction.Exit -> R.string.guidance_exit
    }
