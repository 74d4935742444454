/*
 * Visibility controls for the session overlay, plus release for final teardown.
 */
package com.zenvabex.accessibility.accessibility

internal interface WangNuniSessionOverlay {
    fun show()

    fun hide()

    fun release()
}
