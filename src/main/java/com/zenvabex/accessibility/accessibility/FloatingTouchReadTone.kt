/*
 * Button states; Selecting is the value that blocks panel dragging and magnification.
 */
package com.zenvabex.accessibility.accessibility

internal enum class FloatingTouchReadTone {
    Read,
    Selecting,
    Stop,
    Unavailable,
}
