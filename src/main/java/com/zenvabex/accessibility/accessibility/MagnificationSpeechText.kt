/*
 * Returns the text for a scale change, an undo, or a reset.
 */
package com.zenvabex.accessibility.accessibility

interface MagnificationSpeechText {
    fun scaleChanged(actualScale: Float): String

    fun undone(actualScale: Float): String

    fun reset(): String
}
