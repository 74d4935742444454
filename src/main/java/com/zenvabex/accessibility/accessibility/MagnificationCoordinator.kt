package com.zenvabex.accessibility.accessibility

/**
 * Default touch slop in pixels, kept as a Float.
 */
const val DEFAULT_PRECISION_TOUCH_SLOP_PX = 4f
