/*
 * Renders a full-screen launch-failure page with an exit button, a localized message taken from
 * LaunchFailureUi, and a button that returns home. The caller supplies the failure value and both
 * callbacks; the screen keeps no state apart from its scroll position, and each button just
 * forwards its click to the matching lambda. The content column scrolls, so the large display text
 * and the tall button stay reachable on short screens or with big font scaling.
 */
package com.zenvabex.accessibility.ui.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
 * onExit defaults to an empty lambda, so a caller that omits it hands the exit button a callback
 * that does nothing.
 */
@Composable
fun LaunchFailureScreen(
    failure: LaunchFailureUi,
    onReturnHome: () -> Unit,
    onExit: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // Modifier order matters here: fillMaxSize comes before verticalScroll to give the scroll
        // a full-screen viewport, and the insets and padding come after it, so that space scrolls
        // along with the content rather than staying fixed; spacedBy with CenterVertically keeps
        // 32dp gaps and centers the group when it is shorter than the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                /** Account for the actual window insets of the active Activity. */
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(PaddingValues(horizontal = 24.dp, vertical = 32.dp)),
            verticalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The exit button sits first, above the message, spanning the full width.
            WangNuniExitButton(onExit = onExit, modifier = Modifier.fillMaxWidth())
            // The text is looked up from the resource id in failure, so it follows the current
            // locale.
            Text(
                text = stringResource(failure.messageRes),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displayMedium,
            )
            // heightIn sets a 72dp floor rather than a fixed height, so the button can grow if its
            // large label wraps.
            Button(
                onClick = onReturnHome,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.dp),
            ) {
                Text(
                    text = stringResource(R.string.launch_return_home),
                    style = MaterialTheme.typography.headlineLarge,
                )
            }
        }
    }
}
