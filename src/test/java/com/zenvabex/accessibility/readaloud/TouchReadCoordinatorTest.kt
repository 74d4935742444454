/*
 * Tests TouchReadCoordinator against one object that plays every port, records each request as a
 * string and answers every callback inline with success. Because nothing is deferred, each
 * coordinator call has finished before the next test line, so the recorded calls can be compared
 * in exact order. The object keeps the last scheduled timeout action and the last tap handler, and
 * tests invoke them by hand to stand for time passing and for the user touching the screen.
 * Terminal errors reach the test only through onTerminalError, collected in errors.
 */
package com.zenvabex.accessibility.readaloud

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TouchReadCoordinatorTest {
    /** Every port at once, each answering at once and noting what it was asked. */
    private class Ports : TouchReadSelectionPort, TouchReadResolverPort, TouchReadSpeechPort, TouchReadHapticPort, TouchReadClock {
        val calls = mutableListOf<String>()
        var timeout: () -> Unit = {}
        var tap: (ScreenPoint) -> Unit = {}
        var result: TouchReadResult = TouchReadResult.Success(ReadableText("안녕하세요"))

        /**
         * Each call overwrites timeout, so only the most recently scheduled action can be fired.
         * The returned timer records "cancel timer" when cancelled and reports success.
         */
        override fun schedule(delayMillis: Long, action: () -> Unit, onScheduled: (TouchReadScheduleResult) -> Unit) {
            calls += "schedule $delayMillis"
            timeout = action
            onScheduled(TouchReadScheduleResult.Scheduled(TouchReadTimer { calls += "cancel timer"; it(TouchReadOperationResult.Success) }))
        }
        /**
         * done runs first, so "show" is recorded and onComplete has returned before tap is
         * replaced with the new point handler.
         */
        override fun show(onPoint: (ScreenPoint) -> Unit, onComplete: (TouchReadOperationResult) -> Unit) = done("show", onComplete).also { tap = onPoint }
        override fun hide(onComplete: (TouchReadOperationResult) -> Unit) = done("hide", onComplete)
        override fun resolve(point: ScreenPoint, onResolved: (TouchReadResult) -> Unit) { calls += "resolve"; onResolved(result) }
        override fun prompt(onComplete: (TouchReadOperationResult) -> Unit) = done("prompt", onComplete)
        /**
         * Only onStarted is ever invoked; onFinished and onError never fire, so a session that
         * starts speaking stays in Speaking until something stops it.
         */
        override fun speak(text: ReadableText, onStarted: (TouchReadOperationResult) -> Unit, onFinished: () -> Unit, onError: () -> Unit) =
            done("speak ${text.value}", onStarted)
        override fun stop(onComplete: (TouchReadOperationResult) -> Unit) = done("stop", onComplete)
        override fun close(onComplete: (TouchReadOperationResult) -> Unit) = done("close", onComplete)
        override fun selectionStarted(onComplete: (TouchReadOperationResult) -> Unit) = done("haptic start", onComplete)
        override fun selectionSucceeded(onComplete: (TouchReadOperationResult) -> Unit) = done("haptic success", onComplete)
        override fun failed(onComplete: (TouchReadOperationResult) -> Unit) = done("haptic failed", onComplete)
        override fun stopped(onComplete: (TouchReadOperationResult) -> Unit) = done("haptic stopped", onComplete)

        private fun done(call: String, onComplete: (TouchReadOperationResult) -> Unit) {
            calls += call
            onComplete(TouchReadOperationResult.Success)
        }
    }

    private val ports = Ports()
    private val errors = mutableListOf<TouchReadError>()
    /**
     * The same object is passed for all five ports, so a single calls list shows the order across
     * selection, resolver, speech, haptics and clock.
     */
    private val coordinator = TouchReadCoordinator(ports, ports, ports, ports, ports, onTerminalError = { errors += it })

    @Test
    fun unansweredSelectionTimesOutAfterFifteenSecondsAndUndoesEverything() {
        coordinator.onReadButton()
        // Start order: the 15000 ms timer is scheduled before the start haptic, the overlay and
        // the prompt.
        assertEquals(listOf("schedule 15000", "haptic start", "show", "prompt"), ports.calls)
        assertEquals(TouchReadState.Selecting, coordinator.state.value)
        ports.calls.clear()

        // Firing the stored action stands in for the 15 seconds elapsing with no tap.
        ports.timeout()

        // Teardown order on timeout: cancel the timer, hide the overlay, stop speech, then play
        // the stopped haptic.
        assertEquals(listOf("cancel timer", "hide", "stop", "haptic stopped"), ports.calls)
        assertEquals(listOf(TouchReadError.TimedOut), errors)
        assertEquals(TouchReadState.Idle, coordinator.state.value)
    }

    @Test
    fun secondPressOrBackStopsTheSessionWithoutAnError() {
        coordinator.onReadButton()
        // The second press ends the session. containsAll checks only that each teardown step
        // happened, not their order or any extra calls.
        coordinator.onReadButton()
        assertEquals(TouchReadState.Idle, coordinator.state.value)
        assertTrue(ports.calls.containsAll(listOf("cancel timer", "hide", "stop", "haptic stopped")))

        coordinator.onReadButton()
        // The tap is resolved to the default Success result, which is spoken, moving the state to
        // Speaking.
        ports.tap(ScreenPoint(10f, 10f))
        assertEquals(TouchReadState.Speaking, coordinator.state.value)
        ports.calls.clear()
        coordinator.onBack()
        // The list holds no "hide" or "cancel timer", so Back while speaking repeats neither; it
        // only stops speech and plays the stopped haptic.
        assertEquals(listOf("stop", "haptic stopped"), ports.calls)
        assertEquals(TouchReadState.Idle, coordinator.state.value)
        assertEquals(emptyList<TouchReadError>(), errors)
        // A stale timeout of an ended session does nothing.
        ports.timeout()
        assertEquals(emptyList<TouchReadError>(), errors)
    }

    @Test
    fun unavailableReasonBlocksThePressAndAResolveFailureEndsInItsError() {
        // While a reason is set, a press makes no port call at all and the state reports that
        // reason.
        coordinator.setUnavailable(TouchReadUnavailableReason.DeviceLocked)
        coordinator.onReadButton()
        assertEquals(TouchReadState.Unavailable(TouchReadUnavailableReason.DeviceLocked), coordinator.state.value)
        assertEquals(emptyList<String>(), ports.calls)

        // null clears the reason, so the next press starts a normal session.
        coordinator.setUnavailable(null)
        ports.result = TouchReadResult.Sensitive
        coordinator.onReadButton()
        ports.tap(ScreenPoint(10f, 10f))
        // A Sensitive resolve result ends the session as a terminal error of the same kind, with
        // the failure haptic and a return to Idle.
        assertEquals(listOf(TouchReadError.Sensitive), errors)
        assertTrue("haptic failed" in ports.calls)
        assertEquals(TouchReadState.Idle, coordinator.state.value)
    }
}
