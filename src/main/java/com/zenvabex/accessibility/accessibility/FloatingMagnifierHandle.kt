/*
 * Lifecycle of a floating magnifier: show it, then release it.
 */
package com.zenvabex.accessibility.accessibility

interface FloatingMagnifierHandle {
    fun show()

    fun release()
}
