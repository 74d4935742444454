package com.zenvabex.accessibility.accessibility

import android.graphics.Rect
import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.zenvabex.accessibility.readaloud.ScreenRect

private fun ScreenPoint.isFinite(): Boolean {
    return x.isFinite() && y.isFinite()
}

private fun Rect.toScreenRect(): ScreenRect {
    return ScreenRect(left = left, top = top, right = right, bottom = bottom)
}

/**
 * Only RuntimeException is swallowed; any other throwable from close still reaches the caller.
 */
private fun safelyClose(closeable: AutoCloseable) {
    try {
        closeable.close()
    } catch (_: RuntimeException) {
        // Close failures are deliberately ignored.
    }
}
