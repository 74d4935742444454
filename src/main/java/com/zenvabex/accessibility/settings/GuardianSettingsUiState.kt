/*
 * Holds the current user settings, starting from defaults, plus an optional error message.
 */
package com.zenvabex.accessibility.settings

data class GuardianSettingsUiState(
    val settings: UserSettings = SettingsDefaults.userSettings,
    val errorMessage: String? = null,
)
