/*
 * Names the shapes FloatingTouchReadIconGeometry turns into draw commands.
 */
package com.zenvabex.accessibility.accessibility

internal enum class FloatingTouchReadIcon {
    Speaker,
    Finger,
    Stop,
    Neutral,
}
