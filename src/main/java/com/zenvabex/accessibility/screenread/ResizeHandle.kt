package com.zenvabex.accessibility.screenread

/** The corner a resize drags; the order follows the overlay's corner list. */
enum class ResizeHandle {
    TopLeft,
    TopRight,
    BottomLeft,
    BottomRight,
}
