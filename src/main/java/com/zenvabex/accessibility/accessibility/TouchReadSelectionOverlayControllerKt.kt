package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenPoint

/**
 * Half-open bounds: left and top edges are inside, right and bottom are not, so adjacent
 * rectangles never share a point.
 */
internal fun FloatRect.contains(point: ScreenPoint): Boolean =
    point.x >= left &&
        point.x < right &&
        point.y >= top &&
        point.y < bottom

/**
 * Non-finite edges of this rect fall back to other's edges. For example, left NaN with other.left
 * 10 gives 10. The result is null unless the clipped width and height are both positive.
 */
internal fun FloatRect.intersection(other: FloatRect): FloatRect? {
    val clipped =
        FloatRect(
            maxOf(left.finiteOr(other.left), other.left),
            maxOf(top.finiteOr(other.top), other.top),
            minOf(right.finiteOr(other.right), other.right),
            minOf(bottom.finiteOr(other.bottom), other.bottom),
        )
    return clipped.takeIf { it.width > 0f && it.height > 0f }
}

/**
 * Splits this rect into up to four pieces: full-width bands above and below the overlap, then side
 * pieces spanning only the overlap's rows. A 0..10 square minus 4..6 gives four pieces.
 */
internal fun FloatRect.subtract(cutout: FloatRect): List<FloatRect> {
    val overlap = intersection(cutout) ?: return listOf(this)
    return buildList {
        if (overlap.top > top) {
            add(FloatRect(left, top, right, overlap.top))
        }
        if (overlap.bottom < bottom) {
            add(FloatRect(left, overlap.bottom, right, bottom))
        }
        if (overlap.left > left) {
            add(FloatRect(left, overlap.top, overlap.left, overlap.bottom))
        }
        if (overlap.right < right) {
            add(FloatRect(overlap.right, overlap.top, right, overlap.bottom))
        }
    }
}

internal fun Float.nonNegativeFinite(): Float = if (isFinite()) coerceAtLeast(0f) else 0f

internal fun Float.finiteOrZero(): Float = if (isFinite()) this else 0f

internal fun Float.finiteOr(fallback: Float): Float = if (isFinite()) this else fallback
