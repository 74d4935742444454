/*
 * Pairs a window's package name and bounds with its root node snapshot.
 */
package com.zenvabex.accessibility.readaloud

data class ReadableWindowSnapshot(
    val packageName: String,
    val bounds: ScreenRect,
    val root: ReadableNodeSnapshot,
)
