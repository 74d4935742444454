package com.zenvabex.accessibility.accessibility

/**
 * Sizes are in dp and are scaled by density, then rounded to pixels.
 */
const val FLOATING_CONTROL_WIDTH_DP = 108

const val FLOATING_CONTROL_HEIGHT_DP = 96
