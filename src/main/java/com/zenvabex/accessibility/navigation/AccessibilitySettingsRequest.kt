package com.zenvabex.accessibility.navigation

/**
 * One settings intent to try: an action plus an optional service component extra.
 */
internal data class AccessibilitySettingsRequest(
    val action: String,
    val serviceComponentName: String? = null,
)
