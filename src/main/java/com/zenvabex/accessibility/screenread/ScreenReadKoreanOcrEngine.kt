/*
 * Runs ML Kit Korean text recognition on a captured frame and reports the outcome through a
 * callback. Without a target point, the whole recognized text is returned. With one, blocks and
 * lines that have bounding boxes are turned into frame-pixel rectangles, and TouchOcrTextSelector
 * picks the bubble to read; its bounds and edge are passed along. A closed engine, unreadable
 * pixels, a synchronous exception or a failed task all report Failed rather than throwing. The
 * closed flag is shared by recognize and close, so the recognizer is released at most once.
 */
package com.zenvabex.accessibility.screenread

import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import java.util.concurrent.atomic.AtomicBoolean

class ScreenReadKoreanOcrEngine(
    private val recognizer: TextRecognizer =
        TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build()),
) : ScreenReadOcrPort {
    /**
     * Set by close. After that, recognize calls go straight to Failed instead of using the
     * released recognizer.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Untargeted recognition: the full recognized text is reported, not a single selected bubble.
     */
    override fun recognize(frame: ScreenOcrFrame, callback: (ScreenOcrTextResult) -> Unit) {
        recognizeInternal(frame, target = null, callback)
    }

    /**
     * Overrides the port's default, which would ignore the point; here the point chooses one text
     * bubble.
     */
    override fun recognize(
        frame: ScreenOcrFrame,
        target: ScreenPoint,
        callback: (ScreenOcrTextResult) -> Unit,
    ) {
        recognizeInternal(frame, target, callback)
    }

    /**
     * Shared by both overloads, where a null target selects the whole-text path. Early failures
     * invoke the callback immediately; otherwise it is invoked later from the ML Kit task
     * listeners.
     */
    private fun recognizeInternal(
        frame: ScreenOcrFrame,
        target: ScreenPoint?,
        callback: (ScreenOcrTextResult) -> Unit,
    ) {
        if (closed.get()) {
            callback(ScreenOcrTextResult.Failed)
            return
        }
        val inputImage = try {
            // The InputImage is built inside usePixels with rotation 0, so the bitmap is read
            // as-is, and any RuntimeException from reading the pixels is reported as Failed.
            frame.usePixels { bitmap -> InputImage.fromBitmap(bitmap, 0) }
        } catch (_: RuntimeException) {
            callback(ScreenOcrTextResult.Failed)
            return
        }
        try {
            // process returns a Task whose result arrives asynchronously in the listeners below.
            recognizer.process(inputImage)
                .addOnSuccessListener { visionText ->
                    if (target == null) {
                        // Trimmed so that whitespace-only output counts as NoText; for example, "
                        // \n" trims to empty and reports NoText.
                        val text = visionText.text.trim()
                        callback(
                            if (text.isBlank()) {
                                ScreenOcrTextResult.NoText
                            } else {
                                ScreenOcrTextResult.Text(text)
                            },
                        )
                    } else {
                        // The selector receives the whole frame as its bounds, from (0,0) to
                        // (width,height); a 1080x2400 frame gives right 1080f and bottom 2400f.
                        val captureBounds = PhysicalScreenRect(
                            left = 0f,
                            top = 0f,
                            right = frame.width.toFloat(),
                            bottom = frame.height.toFloat(),
                        )
                        // Blocks without a bounding box are dropped because the selector needs
                        // positions; Int Rect coordinates become floats in the same frame-pixel
                        // space.
                        val blocks = visionText.textBlocks
                            .mapNotNull { block ->
                                val box = block.boundingBox ?: return@mapNotNull null
                                OcrTextBlock(
                                    text = block.text,
                                    bounds = PhysicalScreenRect(
                                        left = box.left.toFloat(),
                                        top = box.top.toFloat(),
                                        right = box.right.toFloat(),
                                        bottom = box.bottom.toFloat(),
                                    ),
                                    lines = block.lines.mapIndexedNotNull { index, line ->
                                        val lineBox = line.boundingBox ?: return@mapIndexedNotNull null
                                        // sourceOrder is the line's index in the block's original
                                        // list, so gaps remain where boxless lines were dropped.
                                        OcrTextLine(
                                            text = line.text,
                                            bounds = PhysicalScreenRect(
                                                left = lineBox.left.toFloat(),
                                                top = lineBox.top.toFloat(),
                                                right = lineBox.right.toFloat(),
                                                bottom = lineBox.bottom.toFloat(),
                                            ),
                                            sourceOrder = index,
                                        )
                                    },
                                )
                            }
                        // Choosing the bubble is delegated; a null result becomes NoText.
                        val selected = TouchOcrTextSelector.selectBubble(
                            target = target,
                            frameBounds = captureBounds,
                            blocks = blocks,
                        )
                        callback(
                            if (selected == null) {
                                ScreenOcrTextResult.NoText
                            } else {
                                // The chosen text keeps its bounds and CaptureEdge, so callers
                                // learn where the bubble was found.
                                ScreenOcrTextResult.Text(
                                    value = selected.text,
                                    bounds = selected.bounds,
                                    edge = selected.edge,
                                )
                            },
                        )
                    }
                }
                .addOnFailureListener {
                    // Any task failure maps to Failed, and its exception is not passed on.
                    callback(ScreenOcrTextResult.Failed)
                }
        } catch (_: RuntimeException) {
            // Catches exceptions thrown synchronously by process or by registering the listeners;
            // asynchronous errors arrive through the failure listener instead.
            callback(ScreenOcrTextResult.Failed)
        }
    }

    override fun close() {
        // compareAndSet lets only the first caller flip the flag, so repeated or concurrent close
        // calls release the recognizer once.
        if (closed.compareAndSet(false, true)) {
            recognizer.close()
        }
    }
}
