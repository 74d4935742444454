/*
 * What a frame yields: its bitmap, or Closed (engine reports InvalidInput).
 */
package com.zenvabex.accessibility.ocr

import android.graphics.Bitmap

sealed interface OcrFrameAccess {
    data class Available(
        val bitmap: Bitmap,
    ) : OcrFrameAccess

    data object Closed : OcrFrameAccess
}
