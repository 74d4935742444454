package com.zenvabex.accessibility.screenread

/** One recognized block in frame coordinates, with its lines. */
internal data class OcrTextBlock(
    val text: String,
    val bounds: PhysicalScreenRect,
    val lines: List<OcrTextLine>,
)

/** sourceOrder is the line's index in the recognizer's list for its block. */
internal data class OcrTextLine(
    val text: String,
    val bounds: PhysicalScreenRect,
    val sourceOrder: Int,
)

/** The bubble chosen under a touch, and which capture edges it touches. */
internal data class OcrBubbleSelection(
    val text: String,
    val bounds: PhysicalScreenRect,
    val edge: CaptureEdge,
)
