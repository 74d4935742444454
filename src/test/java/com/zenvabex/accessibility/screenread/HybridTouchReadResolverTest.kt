/*
 * Tests HybridTouchReadResolver's fallback from accessibility nodes to OCR over a growing capture
 * region. The node resolver returns a settable result, the capture records each requested
 * rectangle and returns a new Frame, and the OCR pops scripted results in queue order. Every
 * callback is synchronous, so resolve() has its answer as soon as the call returns. The tests
 * assert on the sequence of captured rectangles.
 */
package com.zenvabex.accessibility.screenread

import android.graphics.Bitmap
import com.zenvabex.accessibility.readaloud.ReadableText
import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.zenvabex.accessibility.readaloud.TouchReadResolverPort
import com.zenvabex.accessibility.readaloud.TouchReadResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HybridTouchReadResolverTest {
    /**
     * A 1x1 frame whose pixels throw if read; only its closed flag matters, since the OCR never
     * touches pixels.
     */
    private class Frame : ScreenOcrFrame {
        var closed = false
        override val width = 1
        override val height = 1
        override fun <T> usePixels(block: (Bitmap) -> T): T = throw UnsupportedOperationException()
        override fun close() { closed = true }
    }

    private val captured = mutableListOf<PhysicalScreenRect>()
    private val frames = mutableListOf<Frame>()
    private var nodeResult: TouchReadResult = TouchReadResult.NoText
    /**
     * removeFirst throws if the resolver asks for more OCR passes than are queued.
     */
    private val ocrResults = ArrayDeque<ScreenOcrTextResult>()

    private val resolver = HybridTouchReadResolver(
        nodeResolver = object : TouchReadResolverPort {
            override fun resolve(point: ScreenPoint, onResolved: (TouchReadResult) -> Unit) = onResolved(nodeResult)
        },
        regionSelection = InvisibleTouchRegionSelection(),
        capture = object : ScreenRegionCapturePort {
            override fun capture(region: PhysicalScreenRect, callback: (ScreenCaptureResult) -> Unit) {
                captured += region
                callback(ScreenCaptureResult.Success(Frame().also { frames += it }))
            }
            override fun cancel() = Unit
            override fun close() = Unit
        },
        ocr = object : ScreenReadOcrPort {
            override fun recognize(frame: ScreenOcrFrame, callback: (ScreenOcrTextResult) -> Unit) =
                callback(ocrResults.removeFirst())
            override fun close() = Unit
        },
        safeArea = { DisplaySafeArea(0f, 0f, 1080f, 2000f) },
    )

    /**
     * The touch is the centre of the 1080x2000 safe area. result!! depends on every port calling
     * back before resolve returns.
     */
    private fun resolve(): TouchReadResult {
        var result: TouchReadResult? = null
        resolver.resolve(ScreenPoint(540f, 1000f)) { result = it }
        return result!!
    }

    @Test
    fun noTextWidensToTheFullWidthThenTheWholeSafeAreaAndStopsAfterThreeCaptures() {
        // Four NoText results are queued but only three captures are expected, so the fourth shows
        // that the resolver stops after three passes.
        repeat(4) { ocrResults += ScreenOcrTextResult.NoText }
        assertEquals(TouchReadResult.NoText, resolve())
        // First pass 640x300 centred on (540, 1000): 540±320 gives 220..860 and 1000±150 gives
        // 850..1150. Second pass spans the full width and 600 tall: 700..1300. Third pass is the
        // whole safe area.
        assertEquals(
            listOf(
                PhysicalScreenRect(220f, 850f, 860f, 1150f),
                PhysicalScreenRect(0f, 700f, 1080f, 1300f),
                PhysicalScreenRect(0f, 0f, 1080f, 2000f),
            ),
            captured,
        )
        assertTrue(frames.all { it.closed })
    }

    @Test
    fun clippedBubbleGrowsTowardItsCutEdgeAndTheLastPassIsRead() {
        // An edge of Top widens the next capture upward by 300 (top 850 to 550) with the other
        // sides kept. After a second cut the last pass is the whole safe area. The final text has
        // its runs of spaces collapsed to one.
        ocrResults += ScreenOcrTextResult.Text("잘린", edge = CaptureEdge.Top)
        ocrResults += ScreenOcrTextResult.Text("아직 잘린", edge = CaptureEdge.Top)
        ocrResults += ScreenOcrTextResult.Text("다  읽은   말", edge = CaptureEdge.Both)
        assertEquals(TouchReadResult.Success(ReadableText("다 읽은 말")), resolve())
        assertEquals(
            listOf(
                PhysicalScreenRect(220f, 850f, 860f, 1150f),
                PhysicalScreenRect(220f, 550f, 860f, 1150f),
                PhysicalScreenRect(0f, 0f, 1080f, 2000f),
            ),
            captured,
        )
    }

    @Test
    fun nodeTextAndSensitiveNodesAreFinalWithoutACapture() {
        // Both a node Success and Sensitive are returned unchanged; captured staying empty shows
        // that no capture was requested for either.
        for (final in listOf(TouchReadResult.Success(ReadableText("노드")), TouchReadResult.Sensitive)) {
            nodeResult = final
            assertEquals(final, resolve())
        }
        assertEquals(emptyList<PhysicalScreenRect>(), captured)
    }
}
