/*
 * Pluggable OCR contract. The targeted overload defaults to ignoring the point and recognizing the
 * whole frame, so implementations need only supply the untargeted one.
 */
package com.zenvabex.accessibility.screenread

import com.zenvabex.accessibility.readaloud.ScreenPoint

interface ScreenReadOcrPort : AutoCloseable {
    fun recognize(frame: ScreenOcrFrame, callback: (ScreenOcrTextResult) -> Unit)

    fun recognize(
        frame: ScreenOcrFrame,
        target: ScreenPoint,
        callback: (ScreenOcrTextResult) -> Unit,
    ) {
        recognize(frame, callback)
    }

    override fun close()
}
