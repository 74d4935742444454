/*
 * Lists the two screen sides where the floating button can sit.
 */
package com.zenvabex.accessibility.settings

enum class FloatingButtonSide {
    LEFT,
    RIGHT,
}
