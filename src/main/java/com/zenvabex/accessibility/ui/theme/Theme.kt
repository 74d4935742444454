/*
 * Wraps composable content in MaterialTheme with a fixed dark color scheme and the app's
 * typography, so all nested screens share them.
 */
package com.zenvabex.accessibility.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles left unset, such as secondary, keep the library's dark defaults.
 */
private val BigEyeColorScheme = darkColorScheme(
    primary = BigEyeMagnifierGreen,
    onPrimary = BigEyeWhite,
    tertiary = BigEyeStatusYellow,
    onTertiary = BigEyeNavy,
    background = BigEyeNavy,
    onBackground = BigEyeWhite,
    surface = BigEyeNavy,
    onSurface = BigEyeWhite,
)

@Composable
fun BigEyeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = BigEyeColorScheme,
        typography = BigEyeTypography,
        content = content,
    )
}
