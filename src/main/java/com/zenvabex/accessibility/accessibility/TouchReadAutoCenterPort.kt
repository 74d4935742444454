/*
 * Single-method contract for moving the bubble between two screen points, with a Boolean result.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenPoint

fun interface TouchReadAutoCenterPort {
    fun moveBubble(
        from: ScreenPoint,
        to: ScreenPoint,
    ): Boolean
}
