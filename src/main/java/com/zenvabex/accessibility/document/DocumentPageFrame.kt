/*
 * Owns a page's image tiles and recycles their bitmaps when it is closed, doing so at most once.
 */
package com.zenvabex.accessibility.document

class DocumentPageFrame(val width: Int, val height: Int, tiles: List<DocumentImageTile>) : AutoCloseable {
    /**
     * toList copies the list, so later changes to the caller's list cannot change which bitmaps
     * close recycles.
     */
    val tiles: List<DocumentImageTile> = tiles.toList()

    @Volatile
    var isClosed = false
        private set

    override fun close() {
        // This unlocked check skips the lock on repeated closes. The check inside the lock ensures
        // that only one caller recycles.
        if (isClosed) return
        synchronized(this) {
            if (isClosed) return
            isClosed = true
            // Bitmaps that are already recycled are skipped.
            tiles.forEach { tile ->
                if (!tile.bitmap.isRecycled) tile.bitmap.recycle()
            }
        }
    }
}
