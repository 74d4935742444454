/*
 * Splits an image into strips along its longer side, each at most maxLongEdge long, with
 * neighbours sharing overlapPx pixels. Separately, it picks a power-of-two sample size that keeps
 * a decoded image within a pixel budget.
 */
package com.zenvabex.accessibility.document

class ImageDecodePolicy(
    private val maxLongEdge: Int = DEFAULT_MAX_LONG_EDGE,
    private val overlapPx: Int = DEFAULT_OVERLAP_PX,
) {
    init {
        require(maxLongEdge > 0) { "maxLongEdge must be positive" }
        require(overlapPx >= 0) { "overlapPx cannot be negative" }
        // Keeping the overlap below maxLongEdge makes each step advance by at least one pixel, so
        // the tiling loops end.
        require(overlapPx < maxLongEdge) { "overlapPx must be smaller than maxLongEdge" }
    }

    fun tiles(
        width: Int,
        height: Int,
    ): List<ImageTile> {
        require(width > 0) { "width must be positive" }
        require(height > 0) { "height must be positive" }
        // Square images are tiled horizontally.
        return if (width >= height) {
            horizontalTiles(width, height)
        } else {
            verticalTiles(width, height)
        }
    }

    private fun verticalTiles(
        width: Int,
        height: Int,
    ): List<ImageTile> {
        val tiles = mutableListOf<ImageTile>()
        var top = 0
        while (top < height) {
            val bottom = minOf(top + maxLongEdge, height)
            tiles += ImageTile(0, top, width, bottom)
            // Stopping at the edge prevents a final tile made only of overlap.
            if (bottom == height) break
            top = bottom - overlapPx
        }
        return tiles
    }

    private fun horizontalTiles(
        width: Int,
        height: Int,
    ): List<ImageTile> {
        val tiles = mutableListOf<ImageTile>()
        var left = 0
        while (left < width) {
            val right = minOf(left + maxLongEdge, width)
            tiles += ImageTile(left, 0, right, height)
            if (right == width) break
            // With the defaults and width 5000, the tiles span 0–2400, 2240–4640 and 4480–5000.
            left = right - overlapPx
        }
        return tiles
    }

    companion object {
        const val DEFAULT_MAX_LONG_EDGE = 2400
        const val DEFAULT_OVERLAP_PX = 160

        fun sampleSize(
            width: Int,
            height: Int,
            maxPixels: Int,
        ): Int {
            require(width > 0) { "width must be positive" }
            require(height > 0) { "height must be positive" }
            require(maxPixels > 0) { "maxPixels must be positive" }
            var sampleSize = 1
            // Doubles until ceil(width/s)·ceil(height/s) fits the budget. For example, 4000×3000
            // with maxPixels 4,000,000 gives 12M at s=1 and 3M at s=2, so it returns 2.
            while (sampledPixelCount(width, height, sampleSize) > maxPixels) {
                // Returns Int.MAX_VALUE instead of doubling past the Int range.
                if (sampleSize > Int.MAX_VALUE / 2) return Int.MAX_VALUE
                sampleSize *= 2
            }
            return sampleSize
        }

        private fun sampledPixelCount(
            width: Int,
            height: Int,
            sampleSize: Int,
        ): Long = sampledDimension(width, sampleSize) * sampledDimension(height, sampleSize)

        private fun sampledDimension(
            dimension: Int,
            sampleSize: Int,
        ): Long = (dimension.toLong() + sampleSize - 1L) / sampleSize
    }
}
