/*
 * Delivers a frame, or null, tagged with the requesting generation.
 */
package com.zenvabex.accessibility.ocr

fun interface OcrFrameSource {
    fun snapshotForOcr(
        generation: Long,
        callback: (Long, OcrInputFrame?) -> Unit,
    )
}
