/*
 * Exit presentation contract with separate calls to hide and to release it.
 */
package com.zenvabex.accessibility.exit

interface ExitPresentation {
    fun hide()

    fun release()
}
