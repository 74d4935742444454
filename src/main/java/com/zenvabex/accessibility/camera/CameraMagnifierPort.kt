/*
 * Declares the camera operations a magnifier drives: binding, capturing a frozen snapshot, zoom,
 * torch and release. Every request passes a generation, and its result arrives later through a
 * callback whose first argument is a Long.
 */
package com.zenvabex.accessibility.camera

import com.zenvabex.accessibility.ocr.OcrFrameSource
import com.zenvabex.accessibility.ocr.OcrInputFrame

interface CameraMagnifierPort : OcrFrameSource {
    fun bind(generation: Long, callback: (Long, CameraBindResult) -> Unit)
    fun snapshot(generation: Long, callback: (Long, FrozenFrame?) -> Unit)
    /**
     * By default OCR snapshots are not supported: the callback runs at once with the same
     * generation and a null frame.
     */
    override fun snapshotForOcr(generation: Long, callback: (Long, OcrInputFrame?) -> Unit) {
        callback(generation, null)
    }
    fun setZoomRatio(
        generation: Long,
        ratio: Float,
        callback: (Long, CameraCommandResult) -> Unit,
    )
    fun setTorch(
        generation: Long,
        enabled: Boolean,
        callback: (Long, CameraCommandResult) -> Unit,
    )
    fun release()
}
