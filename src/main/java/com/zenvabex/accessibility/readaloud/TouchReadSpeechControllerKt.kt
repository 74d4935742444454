@file:JvmName("TouchReadSpeechControllerKt")

package com.zenvabex.accessibility.readaloud

import kotlin.math.abs

/**
 * Finite positive values pass; NaN, infinity, zero and negatives yield fallback.
 */
internal fun Float.validRateOr(fallback: Float): Float {
    return if (abs(this) <= Float.MAX_VALUE && this > 0f) this else fallback
}
