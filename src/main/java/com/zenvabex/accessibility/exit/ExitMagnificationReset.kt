/*
 * One-method interface, usable as a lambda, that resets magnification on exit.
 */
package com.zenvabex.accessibility.exit

fun interface ExitMagnificationReset {
    fun reset()
}
