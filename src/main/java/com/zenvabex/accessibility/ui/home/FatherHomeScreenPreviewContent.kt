/*
 * Holds two composable lambdas for use as preview content, and each one renders FatherHomeScreen
 * with an empty lambda argument.
 */
package com.zenvabex.accessibility.ui.home

import androidx.compose.runtime.Composable

object FatherHomeScreenPreviewContent {
    internal val fatherHomeScreenPreview: @Composable () -> Unit = {
        FatherHomeScreen({})
    }

    internal val fatherHomeScreenPreviewSecondary: @Composable () -> Unit = {
        FatherHomeScreen({})
    }
}
