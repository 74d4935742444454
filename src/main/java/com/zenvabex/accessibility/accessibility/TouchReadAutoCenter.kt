/*
 * Tests point containment, counting the left and top edges as inside and the right and bottom
 * edges as outside.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenPoint

internal fun FloatRect.containsPoint(point: ScreenPoint): Boolean =
    point.x >= left && point.x < right && point.y >= top && point.y < bottom
