/*
 * Reports a TouchReadResult for a screen point via callback; cancel is a no-op by default.
 */
package com.zenvabex.accessibility.readaloud

internal interface TouchReadResolverPort {
    fun resolve(point: ScreenPoint, onResolved: (TouchReadResult) -> Unit)

    fun cancel() {}
}
