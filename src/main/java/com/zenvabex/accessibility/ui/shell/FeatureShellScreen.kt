/*
 * Renders a full-screen placeholder for a destination. A Surface with the theme background holds
 * one centered Column containing the exit button, the title in displayMedium type and a full-width
 * button that calls onBack. The screen keeps no state of its own, so each recomposition redraws
 * only from title and the two callbacks.
 */
package com.zenvabex.accessibility.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.ui.components.WangNuniExitButton

/**
 * Generic screen for a destination that has no screen of its own: the exit button, its title and
 * a way back.
 */
@Composable
fun FeatureShellScreen(
    title: String,
    onBack: () -> Unit,
    onExitApp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Surface sets onBackground as the content color, so both Text children take it without
    // setting a color of their own.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // The safeDrawing insets are applied before the padding, so the 24 and 32 dp margins start
        // inside the system bars and cutouts. spacedBy with CenterVertically keeps 32 dp gaps and
        // centers the whole group when the screen is taller than its content.
        Column(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            WangNuniExitButton(onExit = onExitApp, modifier = Modifier.fillMaxWidth())
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displayMedium,
            )
            // The 72 dp minimum height keeps the touch target large and lets the button grow if
            // its headlineLarge label wraps under font scaling.
            Button(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.dp),
            ) {
                Text(text = stringResource(R.string.launch_return_home), style = MaterialTheme.typography.headlineLarge)
            }
        }
    }
}
