/*
 * Carries the screen point that an auto-center move should target.
 */
package com.zenvabex.accessibility.accessibility

import com.zenvabex.accessibility.readaloud.ScreenPoint

data class AutoCenterPlan(
    val targetPoint: ScreenPoint,
)
