package com.zenvabex.accessibility.accessibility

import java.math.BigDecimal

/**
 * For example, 3.0f becomes "3" and 1.5f stays "1.5".
 */
fun formatMagnificationScale(scale: Float): String =
    // Float.toString gives the shortest round-trip text (e.g. 1.1); BigDecimal then
    // strips trailing zeros without any locale-dependent formatting.
    BigDecimal(scale.toString()).stripTrailingZeros().toPlainString()
