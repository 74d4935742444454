/*
 * One-method interface, usable as a lambda, for exit haptic feedback.
 */
package com.zenvabex.accessibility.exit

fun interface ExitHaptic {
    fun perform()
}
