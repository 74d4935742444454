/*
 * Holds a rectangle as fractions of page width and height, checked on construction so every
 * instance is finite, inside 0..1 and has positive area. Pixel boxes come in through fromPixels,
 * and overlapRatio and union then compare and merge rectangles without needing the page size.
 */
package com.zenvabex.accessibility.document

/** Page-relative rectangle with all coordinates in 0..1. */
data class NormalizedRectangle(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    init {
        require(listOf(left, top, right, bottom).all { it.isFinite() }) { "Normalized coordinates must be finite" }
        require(left in 0f..1f && top in 0f..1f && right in 0f..1f && bottom in 0f..1f) { "Normalized coordinates must be inside the page" }
        require(left < right && top < bottom) { "Normalized rectangle must have positive area" }
    }

    internal val area get() = (right - left) * (bottom - top)

    internal fun overlapRatio(other: NormalizedRectangle): Float {
        val overlapX = (minOf(right, other.right) - maxOf(left, other.left)).coerceAtLeast(0f)
        val overlapY = (minOf(bottom, other.bottom) - maxOf(top, other.top)).coerceAtLeast(0f)
        val overlapArea = overlapX * overlapY
        // The intersection is divided by the smaller area, so a box wholly inside another scores
        // 1: (0,0,0.5,0.5) against (0.25,0.25,1,1) overlaps 0.25 by 0.25, which is 0.0625, and
        // 0.0625 over 0.25 gives 0.25.
        return if (overlapArea == 0f) 0f else overlapArea / minOf(area, other.area)
    }

    /**
     * The result passes init because both inputs already did.
     */
    internal fun union(other: NormalizedRectangle) = NormalizedRectangle(
        minOf(left, other.left),
        minOf(top, other.top),
        maxOf(right, other.right),
        maxOf(bottom, other.bottom)
    )

    companion object {
        fun fromPixels(left: Int, top: Int, right: Int, bottom: Int, pageWidth: Int, pageHeight: Int): NormalizedRectangle {
            require(pageWidth > 0 && pageHeight > 0) { "Page dimensions must be positive" }
            require(left >= 0 && top >= 0 && right <= pageWidth && bottom <= pageHeight) { "Pixel coordinates must be inside the page" }
            // For example, 100,50,300,150 on a 400x200 page gives 0.25,0.25,0.75,0.75; equal left
            // and right values still fail the area check in init.
            return NormalizedRectangle(left.toFloat() / pageWidth, top.toFloat() / pageHeight, right.toFloat() / pageWidth, bottom.toFloat() / pageHeight)
        }
    }
}
