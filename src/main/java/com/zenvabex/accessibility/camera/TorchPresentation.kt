/*
 * Maps torch availability and state to a label; unavailability takes precedence over enabled.
 */
package com.zenvabex.accessibility.camera

data class TorchPresentation(
    val available: Boolean,
    val enabled: Boolean
) {
    val label: String
        get() = when {
            !available -> "손전등 없음"
            enabled -> "손전등 끄기"
            else -> "손전등"
        }
}
