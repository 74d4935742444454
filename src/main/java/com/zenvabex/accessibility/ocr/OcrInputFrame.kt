/*
 * Closeable captured image whose pixels are reached through access().
 */
package com.zenvabex.accessibility.ocr

interface OcrInputFrame : AutoCloseable {
    val sourceId: Long
    val closed: Boolean

    fun access(): OcrFrameAccess

    override fun close()
}
