/*
 * Maps each floating button size choice to a dp value, from 80 to 96.
 */
package com.zenvabex.accessibility.settings

enum class FloatingButtonSize(val dp: Int) {
    NORMAL(80),
    LARGE(88),
    EXTRA_LARGE(96),
}
