/*
 * One-method interface, usable as a lambda, that cancels pending actions on exit.
 */
package com.zenvabex.accessibility.exit

fun interface ExitPendingActions {
    fun cancelPending()
}
