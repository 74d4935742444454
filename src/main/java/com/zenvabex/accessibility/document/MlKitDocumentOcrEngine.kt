package com.zenvabex.accessibility.document

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** One ML Kit Korean recognizer is scoped to one cancellable attempt. */
class MlKitDocumentOcrEngine(
    /** Halves tile bitmaps before recognition to lower memory use. */
    private val reducedBudget: Boolean = false,
) : DocumentOcrEngine {
    override fun recognize(
        frame: DocumentPageFrame,
        attempt: OcrAttempt,
        callback: (Result<List<RecognizedBlock>>) -> Unit,
    ): CancellableDocumentJob {
        // A new recognizer is created per call and closed when the attempt finishes or is
        // cancelled, so one attempt never shares a client with another.
        val recognizer = TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
        val finished = AtomicBoolean(false)
        val pending = AtomicInteger(frame.tiles.size)
        val blocks = mutableListOf<RecognizedBlock>()
        val temporaryBitmaps = mutableListOf<Bitmap>()
        // Tiles handed to the recognizer and not yet answered: their bitmaps may still be read.
        val inFlight = AtomicInteger(0)
        fun recycleWhenIdle() {
            if (finished.get() && inFlight.get() == 0) temporaryBitmaps.forEach { if (!it.isRecycled) it.recycle() }
        }
        fun tileDone() {
            inFlight.decrementAndGet()
            recycleWhenIdle()
        }
        fun finish(result: Result<List<RecognizedBlock>>) {
            // Cleanup and the callback run at most once, even when several tiles fail, or
            // cancellation races with the last success. Temporary bitmaps are recycled once no
            // tile is in flight, by the last one to complete if need be.
            if (!finished.compareAndSet(false, true)) return
            recognizer.close()
            recycleWhenIdle()
            callback(result)
        }
        // With no tiles, pending starts at 0 and no listener would ever reach zero, so the attempt
        // finishes here.
        if (frame.tiles.isEmpty()) {
            finish(Result.success(emptyList()))
            return CancellableDocumentJob {}
        }

        try {
            frame.tiles.forEach { tile ->
                // The tile counts as in flight before the check, so cleanup never runs while its
                // copy is made. After a failure no further copies are made or handed to the closed
                // recognizer.
                inFlight.incrementAndGet()
                if (finished.get()) {
                    tileDone()
                    return@forEach
                }
                val input = when (attempt) {
                    // Unscaled tile bitmaps are not added to temporaryBitmaps, so cleanup never
                    // recycles the caller's bitmaps.
                    OcrAttempt.Base, OcrAttempt.Segmented -> if (reducedBudget) scale(tile, 0.5f).also(temporaryBitmaps::add) else tile.bitmap
                    // Enlarged copies are always temporary, so they are recycled once the attempt
                    // has ended and no tile is in flight.
                    OcrAttempt.Enlarged -> if (reducedBudget) scale(tile, 0.5f).also(temporaryBitmaps::add) else allocateEnlargedWithOneSmallerRetry(tile.bitmap).also(temporaryBitmaps::add)
                }
                runCatching {
                    recognizer.process(InputImage.fromBitmap(input, 0))
                }.onSuccess { task ->
                    task.addOnCompleteListener { tileDone() }.addOnSuccessListener { text ->
                        if (finished.get()) return@addOnSuccessListener
                        synchronized(blocks) {
                            text.textBlocks.forEach { block ->
                                val rawRect = block.boundingBox ?: return@forEach
                                toNormalizedBlock(rawRect, block.text, tile, input, frame.width, frame.height)?.let(blocks::add)
                            }
                        }
                        // Only the last successful tile delivers. After any failure, finished is
                        // set and later results are dropped.
                        if (pending.decrementAndGet() == 0) finish(Result.success(blocks.toList()))
                    }.addOnFailureListener { finish(Result.failure(it)) }
                }.onFailure {
                    tileDone()
                    finish(Result.failure(it))
                }
            }
        } catch (throwable: OutOfMemoryError) {
            // Only a tile's copy throws here, and that tile is no longer in flight.
            inFlight.decrementAndGet()
            finish(Result.failure(throwable))
        }

        return CancellableDocumentJob {
            // Cancelling marks the attempt finished without calling back. Cancelling after
            // completion does nothing.
            if (finished.compareAndSet(false, true)) {
                recognizer.close()
                recycleWhenIdle()
            }
        }
    }

    /**
     * Tries a 1.5x copy and falls back to half size on OutOfMemoryError, e.g. 800x600 becomes
     * 1200x900, else 400x300.
     */
    private fun allocateEnlargedWithOneSmallerRetry(source: Bitmap): Bitmap = try {
        Bitmap.createScaledBitmap(source, (source.width * 3 / 2).coerceAtLeast(1), (source.height * 3 / 2).coerceAtLeast(1), true)
    } catch (_: OutOfMemoryError) {
        Bitmap.createScaledBitmap(source, (source.width / 2).coerceAtLeast(1), (source.height / 2).coerceAtLeast(1), true)
    }

    private fun scale(tile: DocumentImageTile, factor: Float): Bitmap {
        val width = (tile.bitmap.width * factor).toInt().coerceAtLeast(1)
        val height = (tile.bitmap.height * factor).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(tile.bitmap, width, height, true)
    }

    private fun toNormalizedBlock(
        rect: Rect,
        text: String,
        tile: DocumentImageTile,
        bitmap: Bitmap,
        pageWidth: Int,
        pageHeight: Int,
    ): RecognizedBlock? {
        if (text.isBlank() || rect.width() <= 0 || rect.height() <= 0) return null
        // Maps recognizer pixels back onto the tile's page bounds, e.g. a 1000-wide tile halved to
        // 500 gives scaleX 2, so rect.left 100 lands at bounds.left + 200.
        val scaleX = (tile.bounds.right - tile.bounds.left).toFloat() / bitmap.width
        val scaleY = (tile.bounds.bottom - tile.bounds.top).toFloat() / bitmap.height
        val left = (tile.bounds.left + rect.left * scaleX).toInt().coerceIn(0, pageWidth - 1)
        val top = (tile.bounds.top + rect.top * scaleY).toInt().coerceIn(0, pageHeight - 1)
        // Keeping right at least left + 1 and bottom at least top + 1 satisfies
        // NormalizedRectangle's positive-area rule.
        val right = (tile.bounds.left + rect.right * scaleX).toInt().coerceIn(left + 1, pageWidth)
        val bottom = (tile.bounds.top + rect.bottom * scaleY).toInt().coerceIn(top + 1, pageHeight)
        return RecognizedBlock(
            text = text,
            bounds = NormalizedRectangle.fromPixels(left, top, right, bottom, pageWidth, pageHeight)
        )
    }
}
