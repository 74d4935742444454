/*
 * Drives AutoCenteringTouchReadResolver with a fake delegate and a fake auto-centre step. The fake
 * delegate records each point it is asked to read and answers at once with a numbered text and a
 * fixed bubble. The fake auto-centre step records each requested move and reports whatever success
 * the test chooses. The free area is a 1000 x 2000 screen with the strip x 800..1000 excluded, so
 * its middle is (400, 1000).
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ReadableText
import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.zenvabex.accessibility.readaloud.ScreenRect
import com.zenvabex.accessibility.readaloud.TouchReadResolverPort
import com.zenvabex.accessibility.readaloud.TouchReadResult
import org.junit.Assert.assertEquals
import org.junit.Test

class AutoCenteringTouchReadResolverTest {
    /**
     * These lists outlive each read call, so the test clears them between cases.
     */
    private val asked = mutableListOf<ScreenPoint>()
    private val moves = mutableListOf<Pair<ScreenPoint, ScreenPoint>>()

    private fun read(bubble: ScreenRect, moved: Boolean): TouchReadResult {
        var result: TouchReadResult? = null
        AutoCenteringTouchReadResolver(
            delegate = object : TouchReadResolverPort {
                override fun resolve(point: ScreenPoint, onResolved: (TouchReadResult) -> Unit) {
                    asked += point
                    // The text carries the count of reads so far, so "말 1" means the first read's
                    // result and "말 2" means a re-read after a move.
                    onResolved(TouchReadResult.Success(ReadableText("말 ${asked.size}"), bubble))
                }
            },
            safeRegion = {
                TouchReadSelectionSafeRegion.resolve(FloatRect(0f, 0f, 1000f, 2000f), FloatInsets(), listOf(FloatRect(800f, 0f, 1000f, 2000f)))
            },
            autoCenter = { from, to -> moves += from to to; moved },
        ).resolve(ScreenPoint(100f, 150f)) { result = it }
        // The delegate calls back synchronously, so result is already set when resolve returns.
        return result!!
    }

    @Test
    fun anOffCentreBubbleIsMovedToTheMiddleOfTheFreeAreaAndReadThere() {
        val corner = ScreenRect(0f, 100f, 200f, 200f)
        // The corner bubble's centre (100, 150) is far from (400, 1000), so a move is requested
        // and, because it succeeds, the point is read again there.
        assertEquals("말 2", (read(corner, moved = true) as TouchReadResult.Success).text.value)
        assertEquals(listOf(ScreenPoint(100f, 150f) to ScreenPoint(400f, 1000f)), moves)
        assertEquals(listOf(ScreenPoint(100f, 150f), ScreenPoint(400f, 1000f)), asked)

        // Unmagnified, the move fails and the first reading stands; a central bubble stays put.
        asked.clear()
        // With moved = false only the first read is made, so its text is kept.
        assertEquals("말 1", (read(corner, moved = false) as TouchReadResult.Success).text.value)
        moves.clear()
        // This bubble's centre is (400, 1000), already the middle of the free area, so no move is
        // requested.
        read(ScreenRect(300f, 900f, 500f, 1100f), moved = true)
        assertEquals(emptyList<Pair<ScreenPoint, ScreenPoint>>(), moves)
    }
}
