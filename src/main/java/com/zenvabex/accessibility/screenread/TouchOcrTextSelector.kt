/*
 * Maps a touch point on a captured frame to OCR-recognized text. The select method returns a
 * single block's text, and selectBubble returns the text of a whole block together with its bounds
 * and the frame edges those bounds reach. Both methods first look for a region that contains the
 * point. If none does, they fall back to the nearest region within MAX_PADDING_DISTANCE_PX. The
 * private rectangle extensions supply inclusive containment, the distance from a point to a
 * rectangle (zero inside it) and the validity test that filters the input.
 */
package com.zenvabex.accessibility.screenread

import com.zenvabex.accessibility.readaloud.ScreenPoint
import kotlin.math.abs
import kotlin.math.sqrt

internal object TouchOcrTextSelector {
    private const val MAX_PADDING_DISTANCE_PX = 96f

    // Standalone dates and times between chat bubbles must not form a bubble of their own.
    private val standaloneDateOrTime = Regex(
        "^(?:(?:\\d{1,4}년\\s*)?\\d{1,2}월\\s*\\d{1,2}일(?:\\s*[월화수목금토일]요일)?|(?:오전|오후)?\\s*\\d{1,2}:\\d{2})$",
    )

    fun select(target: ScreenPoint, blocks: List<OcrTextBlock>): String? {
        if (!target.x.isFinite() || !target.y.isFinite()) return null

        // Among blocks containing the point, the smallest area wins, so a nested block beats its
        // enclosing one. If the winner's trimmed text is blank, the method returns null rather
        // than falling back to the nearest block.
        val validBlocks = blocks.filter { it.text.isNotBlank() && it.bounds.isValid }
        validBlocks
            .filter { it.bounds.contains(target) }
            .minByOrNull { it.bounds.width * it.bounds.height }
            ?.let { return it.text.trim().takeIf(String::isNotBlank) }

        // No block contains the point here, so the nearest one lies outside it. A block whose
        // right edge is at x=100, touched at x=150 on the same row, is 50 px away and is accepted.
        val nearest = validBlocks.minByOrNull { it.bounds.squaredDistanceTo(target) } ?: return null
        val distance = sqrt(nearest.bounds.squaredDistanceTo(target))
        return nearest.text.trim().takeIf { it.isNotBlank() && distance <= MAX_PADDING_DISTANCE_PX }
    }

    fun selectBubble(
        target: ScreenPoint,
        frameBounds: PhysicalScreenRect,
        blocks: List<OcrTextBlock>,
    ): OcrBubbleSelection? {
        if (!target.x.isFinite() || !target.y.isFinite() || !frameBounds.isValid) return null
        val lines = blocks
            .flatMapIndexed { blockIndex, block ->
                val sourceLines = block.lines.ifEmpty {
                    // A block without line data is treated as one line with source order 0.
                    listOf(OcrTextLine(block.text, block.bounds, 0))
                }
                sourceLines.map { IndexedOcrLine(blockIndex = blockIndex, line = it) }
            }
            .filter {
                it.line.text.isNotBlank() &&
                    it.line.bounds.isValid &&
                    !standaloneDateOrTime.matches(it.line.text.trim())
            }
            .take(512)
        if (lines.isEmpty()) return null

        val containing = lines
            .filter { it.line.bounds.contains(target) }
            .minWithOrNull(
                compareBy<IndexedOcrLine> { it.line.bounds.width * it.line.bounds.height }
                    .thenBy { it.line.sourceOrder },
            )
        // Without a containing line, the nearest line is used unless it is too far away or tied
        // with another.
        val anchor = containing ?: nearestUnambiguous(lines, target) ?: return null
        // Every line of the anchor's block is gathered, even lines far from the touch, then put in
        // reading order.
        val ordered = lines
            .asSequence()
            .filter { it.blockIndex == anchor.blockIndex }
            .map(IndexedOcrLine::line)
            .sortedWith(
                compareBy<OcrTextLine> { it.bounds.top }
                    .thenBy { it.bounds.left }
                    .thenBy { it.sourceOrder },
            )
        val unique = linkedMapOf<String, OcrTextLine>()
        for (line in ordered) {
            // Whitespace is collapsed so that repeated OCR lines compare equal. The first
            // occurrence in reading order is kept, and the keys become the joined text.
            val normalized = line.text.trim().replace(Regex("\\s+"), " ")
            unique.putIfAbsent(normalized, line)
        }
        val accepted = unique.values.toList()
        if (accepted.isEmpty()) return null

        val bounds = accepted.map { it.bounds }.union()
        val heights = accepted.map { it.bounds.height }.sorted()
        // Picks the upper median, so four heights use index 2.
        val medianHeight = heights[heights.size / 2]
        // Three quarters of the median line height, kept between 12 px and 12% of the frame
        // height; in a frame under 100 px tall, 12% of it. A median of 20 gives 15.
        val margin = (medianHeight * 0.75f).coerceIn(minOf(12f, frameBounds.height * 0.12f), frameBounds.height * 0.12f)
        val touchesTop = bounds.top <= frameBounds.top + margin
        val touchesBottom = bounds.bottom >= frameBounds.bottom - margin
        val edge = when {
            touchesTop && touchesBottom -> CaptureEdge.Both
            touchesTop -> CaptureEdge.Top
            touchesBottom -> CaptureEdge.Bottom
            else -> CaptureEdge.None
        }
        return OcrBubbleSelection(
            text = unique.keys.joinToString(separator = " "),
            bounds = bounds,
            edge = edge,
        )
    }

    private fun nearestUnambiguous(
        lines: List<IndexedOcrLine>,
        target: ScreenPoint,
    ): IndexedOcrLine? {
        val ranked = lines
            .map { it to it.line.bounds.squaredDistanceTo(target) }
            .sortedBy { it.second }
        val first = ranked.firstOrNull() ?: return null
        // If even the closest line is beyond the padding distance, there is no anchor.
        if (sqrt(first.second) > MAX_PADDING_DISTANCE_PX) return null
        // Two nearly equidistant lines make the touch ambiguous.
        val second = ranked.getOrNull(1)
        // Distances of 40 and 40.5 px differ by less than 1, so no line is chosen.
        if (second != null && abs(sqrt(second.second) - sqrt(first.second)) < 1f) {
            return null
        }
        return first.first
    }

    private fun List<PhysicalScreenRect>.union(): PhysicalScreenRect {
        return PhysicalScreenRect(
            left = minOf { it.left },
            top = minOf { it.top },
            right = maxOf { it.right },
            bottom = maxOf { it.bottom },
        )
    }

    private fun PhysicalScreenRect.contains(point: ScreenPoint): Boolean {
        // Edges are inclusive, so a point on a shared border lies in both rectangles, and the area
        // and source-order tiebreaks decide between them.
        return point.x in left..right && point.y in top..bottom
    }

    private fun PhysicalScreenRect.squaredDistanceTo(point: ScreenPoint): Float {
        // The gap is zero when x lies between left and right, otherwise it is the gap to the
        // nearer edge. For a 0..10 span and x=15, dx is 5.
        val dx = maxOf(left - point.x, 0f, point.x - right)
        val dy = maxOf(top - point.y, 0f, point.y - bottom)
        return dx * dx + dy * dy
    }

    private val PhysicalScreenRect.isValid: Boolean
        get() = listOf(left, top, right, bottom).all { it.isFinite() } &&
            width > 0f && height > 0f

    private data class IndexedOcrLine(val blockIndex: Int, val line: OcrTextLine)
}
