/*
 * Tests MagnificationCoordinator against an in-memory gateway that models a full-screen magnifier
 * on a 1080 x 2400 display. The clock is injected as nanoseconds so the toggle debounce can be
 * stepped. The gateway counts every state request, which shows when the coordinator sends nothing.
 * The tests cover zoom steps, toggle timing and scale, undo history, pan and pinch gestures, and
 * bubble centring against the gateway's centre limits.
 */
package com.zenvabex.accessibility.accessibility

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MagnificationCoordinatorTest {
    /** A full-screen magnifier on a 1080 x 2400 display, as the platform reports it. */
    private class ScreenGateway : MagnificationGateway {
        /**
         * The screen starts unmagnified at scale 1, centred on the display.
         */
        var state = MagnificationSnapshot(magnified = false, scale = 1f, centerX = 540f, centerY = 1200f)
        /**
         * Enable and reset both go through setState, so every kind of change is counted here.
         */
        var requests = 0

        override fun snapshot() = state

        /**
         * The viewport must stay on the display, so the centre is kept half the visible size from
         * each edge. At scale 3, x runs 180..900 and y runs 400..2000.
         */
        override fun centerBounds(scale: Float) =
            MagnificationCenterBounds(540f / scale, 1200f / scale, 1080f - 540f / scale, 2400f - 1200f / scale)

        override fun enable(scale: Float) = setState(scale, state.centerX, state.centerY)

        override fun disable() = reset()

        override fun setState(scale: Float, centerX: Float, centerY: Float): MagnificationResult {
            requests++
            state = MagnificationSnapshot(scale > 1f, scale, centerX, centerY)
            return MagnificationResult.Success(state)
        }

        override fun reset() = setState(1f, 540f, 1200f)
    }

    private var now = 0L
    private val gateway = ScreenGateway()
    private val coordinator = MagnificationCoordinator(nowNanos = { now }).apply { attach(gateway) }
    private val state get() = coordinator.state.value

    @Test
    fun zoomStepsRunFromOneToFiveAndSendNothingPastTheEnds() {
        coordinator.zoomOut()
        assertEquals(0, gateway.requests)
        // The fifth zoom-in stays at 5 and sends no request, so only four requests are made.
        val scales = (1..5).map { coordinator.zoomIn(); state.scale }
        assertEquals(listOf(2f, 3f, 4f, 5f, 5f), scales)
        assertEquals(4, gateway.requests)
        coordinator.zoomOut()
        assertEquals(4f, state.scale)
    }

    @Test
    fun aToggleWithinHalfASecondOfTheLastIsDroppedAndTheScaleComesFromTheSettings() {
        // The toggle enables at the scale from the settings, 4.
        coordinator.updateMagnificationScale(4f)
        coordinator.toggle()
        assertTrue(state.magnified)
        assertEquals(4f, state.scale)
        now = 300_000_000L
        // At 300 ms this toggle is dropped and the screen stays magnified; the one at 900 ms is
        // accepted and turns magnification off.
        coordinator.toggle()
        assertTrue(state.magnified)
        now = 900_000_000L
        coordinator.toggle()
        assertFalse(state.magnified)
        // A scale the settings do not offer falls back to 3.
        coordinator.updateMagnificationScale(2.5f)
        now = 2_000_000_000L
        coordinator.toggle()
        assertEquals(3f, state.scale)
    }

    @Test
    fun undoIsOfferedOnlyWhenThereIsAPreviousScaleAndReturnsToIt() {
        // Attaching a gateway marks the service connected.
        assertTrue(state.serviceConnected)
        assertFalse(state.previousAvailable)
        coordinator.zoomIn()
        coordinator.zoomIn()
        assertTrue(state.previousAvailable)
        coordinator.undo()
        assertEquals(2f, state.scale)
        coordinator.undo()
        assertEquals(1f, state.scale)
        assertFalse(state.previousAvailable)
        coordinator.detach(gateway)
        assertFalse(state.serviceConnected)
    }

    @Test
    fun aGestureMarksThePanelAsPanningAndLeavesOneHistoryEntry() {
        coordinator.zoomIn()
        val center = FloatPoint(540f, 1200f)
        // The gesture starts because the screen is magnified at scale 2.
        assertTrue(coordinator.beginGesture(0, FloatPoint(500f, 1000f), center))
        assertTrue(state.isPanning)
        // One finger dragged 200 px right moves the center 100 px left at scale 2.
        coordinator.updateGesture(mapOf(0 to FloatPoint(600f, 1000f)))
        coordinator.updateGesture(mapOf(0 to FloatPoint(700f, 1000f)))
        assertEquals(440f, state.centerX)
        // A second finger pinches: the span grows from 100 to 200, so the scale doubles.
        coordinator.addGesturePointer(1, FloatPoint(800f, 1000f))
        coordinator.updateGesture(mapOf(0 to FloatPoint(650f, 1000f), 1 to FloatPoint(850f, 1000f)))
        assertEquals(4f, state.scale)
        // Spreading further about the same focus keeps the content under the fingers centred.
        val pinchedX = state.centerX
        coordinator.updateGesture(mapOf(0 to FloatPoint(625f, 1000f), 1 to FloatPoint(875f, 1000f)))
        assertEquals(pinchedX, state.centerX)
        coordinator.removeGesturePointer(1)
        coordinator.finishGesture(0)
        assertFalse(state.isPanning)
        // One undo returns to scale 2 and centre 540, so the drag and the pinch together left a
        // single history entry.
        coordinator.undo()
        assertEquals(2f, state.scale)
        assertEquals(540f, state.centerX)
    }

    @Test
    fun aBubbleCountsAsCentredOnlyWhenTheViewCanBringItAllTheWay() {
        gateway.state = MagnificationSnapshot(magnified = true, scale = 3f, centerX = 540f, centerY = 1200f)
        // At scale 3, sending the bubble from (900, 200) to (540, 1200) needs the centre at about
        // (660, 867): x moves by 360 / 3 and y by -1000 / 3. That point lies inside x 180..900 and
        // y 400..2000, so the move fully succeeds.
        assertTrue(coordinator.autoCenterBubble(FloatPoint(900f, 200f), FloatPoint(540f, 1200f)))
        // At the top edge the view can only move sideways, so the bubble is not where it was sent.
        gateway.state = MagnificationSnapshot(magnified = true, scale = 3f, centerX = 540f, centerY = 400f)
        // Here the centre is already at the lowest y, 400, so only x moves, to 660, and the call
        // reports failure.
        assertFalse(coordinator.autoCenterBubble(FloatPoint(900f, 200f), FloatPoint(540f, 1200f)))
        assertEquals(660f, gateway.state.centerX)
    }

    @Test
    fun aPanDragFollowsTheFingerOnceItPassesTheSlop() {
        // Two zoom-ins bring the scale to 3.
        coordinator.zoomIn()
        coordinator.zoomIn()
        assertTrue(coordinator.beginPan(0, FloatPoint(100f, 100f)))
        // A 2 px move is within the slop, so the centre does not move.
        coordinator.updatePan(0, FloatPoint(102f, 100f))
        assertEquals(540f, state.centerX)
        // Past the slop the whole 30 px from the down point counts: 30 / 3 = 10, so the centre
        // moves from 540 to 530.
        coordinator.updatePan(0, FloatPoint(130f, 100f))
        assertEquals(530f, state.centerX)
        assertTrue(state.isPanning)
        coordinator.endPan(0, FloatPoint(130f, 100f))
        assertFalse(state.isPanning)
        // The finished pan is a single history entry, so one undo restores the centre.
        coordinator.undo()
        assertEquals(540f, state.centerX)
    }
}
