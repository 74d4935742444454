package com.zenvabex.accessibility.ocr

import android.graphics.Bitmap

/**
 * Holds a bitmap copy made for OCR alone. Closing drops the reference without recycling it, since
 * a recognizer may still be reading the pixels; later access reports Closed.
 */
internal class OwnedBitmapOcrInputFrame(
    override val sourceId: Long,
    bitmap: Bitmap,
) : OcrInputFrame {
    private var bitmap: Bitmap? = bitmap

    override val closed: Boolean
        @Synchronized get() = bitmap == null

    @Synchronized
    override fun access(): OcrFrameAccess = bitmap?.let(OcrFrameAccess::Available) ?: OcrFrameAccess.Closed

    @Synchronized
    override fun close() {
        bitmap = null
    }
}
