/*
 * Names which of the top and bottom edges apply: neither, one or both.
 */
package com.zenvabex.accessibility.screenread

enum class CaptureEdge {
    None,
    Top,
    Bottom,
    Both,
}
