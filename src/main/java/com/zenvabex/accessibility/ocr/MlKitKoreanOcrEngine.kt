/*
 * Reads text from frames with the ML Kit Korean recognizer and reports every outcome through the
 * callback, never by throwing. A closed engine, an exception while starting processing, or a
 * failed task all give RecognitionFailed, while a frame whose access reports Closed gives
 * InvalidInput. Recognized text goes through OcrResult.fromRawText, so output that is blank after
 * formatting arrives as NoTextFound.
 */
package com.zenvabex.accessibility.ocr

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import java.util.concurrent.atomic.AtomicBoolean

private class MlKitKoreanOcrEngine(
    private val recognizer: TextRecognizer =
        TextRecognition.getClient(
            KoreanTextRecognizerOptions.Builder().build(),
        ),
) : OcrEngine {
    private val closed = AtomicBoolean(false)

    override fun recognize(
        frame: OcrInputFrame,
        callback: (OcrResult) -> Unit,
    ) {
        if (closed.get()) {
            callback(OcrResult.Failure(OcrFailure.RecognitionFailed))
            return
        }
        when (val access = frame.access()) {
            is OcrFrameAccess.Available -> {
                // Exceptions thrown while building the image or starting processing are caught
                // here and reported as RecognitionFailed.
                runCatching {
                    recognizer.process(
                        InputImage.fromBitmap(
                            access.bitmap,
                            0,
                        ),
                    )
                }.onSuccess { task ->
                    task
                        .addOnSuccessListener { text ->
                            callback(OcrResult.fromRawText(text.text))
                        }.addOnFailureListener {
                            callback(OcrResult.Failure(OcrFailure.RecognitionFailed))
                        }
                }.onFailure {
                    callback(OcrResult.Failure(OcrFailure.RecognitionFailed))
                }
            }

            OcrFrameAccess.Closed -> {
                callback(OcrResult.Failure(OcrFailure.InvalidInput))
            }
        }
    }

    override fun close() {
        // compareAndSet lets only the first of repeated or concurrent calls close the recognizer.
        if (closed.compareAndSet(false, true)) recognizer.close()
    }
}

fun createKoreanOcrEngine(): OcrEngine = MlKitKoreanOcrEngine()
