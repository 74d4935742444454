/*
 * Declares the package-wide default magnification scale of 3.
 */
package com.zenvabex.accessibility.accessibility

const val DEFAULT_MAGNIFICATION_SCALE = 3f
