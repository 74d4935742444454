/*
 * The OCR outcome: recognized text with optional screen bounds and a capture edge, no text, or
 * failure.
 */
package com.zenvabex.accessibility.screenread

sealed interface ScreenOcrTextResult {
    data class Text(
        val value: String,
        val bounds: PhysicalScreenRect? = null,
        val edge: CaptureEdge = CaptureEdge.None,
    ) : ScreenOcrTextResult
    data object NoText : ScreenOcrTextResult
    data object Failed : ScreenOcrTextResult
}
