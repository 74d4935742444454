/*
 * Fixed switches for the selection overlay: no background, handles or border are drawn, and
 * touches are consumed.
 */
package com.zenvabex.accessibility.accessibility

internal object TouchReadSelectionVisualPolicy {
    const val drawBackground: Boolean = false
    const val drawHandles: Boolean = false
    const val drawBorder: Boolean = false
    const val consumeFirstTouch: Boolean = true
}
