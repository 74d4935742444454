/*
 * One-method interface for releasing all registered work during exit.
 */
package com.zenvabex.accessibility.exit

fun interface ExitScreenCleanup {
    fun releaseRegisteredWork()
}
