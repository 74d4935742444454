package com.zenvabex.accessibility.ocr

interface OcrEngine : AutoCloseable {
    /**
     * The engine reports every outcome, including a closed engine or frame, through
     * callback.
     */
    fun recognize(
        frame: OcrInputFrame,
        callback: (OcrResult) -> Unit,
    )

    override fun close()
}
