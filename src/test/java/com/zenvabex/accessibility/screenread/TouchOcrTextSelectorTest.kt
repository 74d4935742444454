/*
 * Tests TouchOcrTextSelector.selectBubble, which picks the OCR block under or near a touch in a
 * 1000x600 frame and reports which frame edges the chosen text is cut by. Blocks are built from
 * lines, with the block's bounds as the union of its lines' bounds.
 */
package com.zenvabex.accessibility.screenread

import com.zenvabex.accessibility.readaloud.ScreenPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TouchOcrTextSelectorTest {
    private val frame = PhysicalScreenRect(0f, 0f, 1000f, 600f)

    private fun line(text: String, left: Float, top: Float, right: Float, bottom: Float, order: Int) =
        OcrTextLine(text, PhysicalScreenRect(left, top, right, bottom), order)

    private fun block(vararg lines: OcrTextLine) = OcrTextBlock(
        lines.joinToString("\n") { it.text },
        PhysicalScreenRect(lines.minOf { it.bounds.left }, lines.minOf { it.bounds.top }, lines.maxOf { it.bounds.right }, lines.maxOf { it.bounds.bottom }),
        lines.toList(),
    )

    /**
     * Lines are given out of order. The third repeats the first plus a trailing space, and the
     * fourth is a short time label to the right of the third.
     */
    private val bubble = block(
        line("반갑습니다", 100f, 250f, 500f, 290f, order = 1),
        line("안녕하세요", 100f, 200f, 500f, 240f, order = 0),
        line("안녕하세요 ", 100f, 300f, 500f, 340f, order = 2),
        line("오후 3:05", 510f, 300f, 600f, 340f, order = 3),
    )
    private val other = block(line("다른 사람", 100f, 450f, 500f, 490f, order = 0))

    private fun select(x: Float, y: Float, vararg blocks: OcrTextBlock, frameBounds: PhysicalScreenRect = frame) =
        TouchOcrTextSelector.selectBubble(ScreenPoint(x, y), frameBounds, blocks.toList())

    @Test
    fun theTouchedBlockIsReadTopDownOnceEachWithoutItsStandaloneTime() {
        // The touch at (300, 270) lies inside the bubble. The result is ordered by order, drops
        // the repeat and the standalone time, and its bounds 100,200,500,290 cover only the two
        // kept lines.
        assertEquals(
            OcrBubbleSelection("안녕하세요 반갑습니다", PhysicalScreenRect(100f, 200f, 500f, 290f), CaptureEdge.None),
            select(300f, 270f, bubble, other),
        )
        // A touch on the time alone falls to the nearest line within reach.
        assertEquals("안녕하세요 반갑습니다", select(560f, 320f, bubble, other)?.text)
    }

    @Test
    fun aTouchOffTheTextNeedsOneLineWithinReach() {
        // (300, 540) is 50 below the other block's bottom at 490 and is taken. (900, 100) lies
        // near no line, so nothing is chosen.
        assertEquals("다른 사람", select(300f, 540f, bubble, other)?.text)
        assertNull(select(900f, 100f, bubble, other))
        // Equally near two lines is no choice at all.
        assertNull(select(300f, 420f, block(line("위", 100f, 340f, 500f, 400f, 0)), block(line("아래", 100f, 440f, 500f, 500f, 0))))
    }

    @Test
    fun edgesNearTheFrameAreReportedEvenInAShortFrame() {
        // The line's top at 2 sits next to the frame's top at 0, so it counts as cut at the top.
        val top = block(line("위쪽", 100f, 2f, 500f, 40f, 0))
        assertEquals(CaptureEdge.Top, select(300f, 20f, top)?.edge)
        // With the frame bottom at 45, the line's bottom at 40 is near it too, giving Both.
        assertEquals(CaptureEdge.Both, select(300f, 20f, top, frameBounds = PhysicalScreenRect(0f, 0f, 1000f, 45f))?.edge)
        // Moving the frame top to -400 leaves only the bottom edge near the line.
        assertEquals(CaptureEdge.Bottom, select(300f, 20f, top, frameBounds = PhysicalScreenRect(0f, -400f, 1000f, 45f))?.edge)
    }
}
