// Stand-in for Google ML Kit's Text result (com.google.mlkit:text-recognition-korean), which no
// package registry serves. The text recognizer of this stand-in fills it from Tesseract's words,
// grouped into blocks and lines, with boxes in the input bitmap's pixel coordinates.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text internal constructor(
    val text: String,
    val textBlocks: List<TextBlock>,
) {
    class TextBlock internal constructor(
        val text: String,
        val boundingBox: Rect?,
        val lines: List<Line>,
    )

    class Line internal constructor(
        val text: String,
        val boundingBox: Rect?,
    )
}
