package com.zenvabex.accessibility.readaloud

/** A point in screen pixels. */
data class ScreenPoint(
    val x: Float,
    val y: Float,
)
