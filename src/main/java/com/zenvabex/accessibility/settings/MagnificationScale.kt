/*
 * Lists magnification levels from 2x to 5x, each with its float factor.
 */
package com.zenvabex.accessibility.settings

enum class MagnificationScale(val value: Float) {
    X2(2f),
    X3(3f),
    X4(4f),
    X5(5f),
}
