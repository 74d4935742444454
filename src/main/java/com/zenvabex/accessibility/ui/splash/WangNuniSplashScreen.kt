/*
 * Shows the splash for a set time and then hands control back once. A remembered
 * WangNuniSplashState owns the wait. A LaunchedEffect keyed on that state and durationMillis runs
 * it, and onFinished is read through rememberUpdatedState when the wait ends. Below this, a
 * Surface tagged splash_screen draws the mascot, title and subtitle in a centered column, and
 * tests find the screen by that tag.
 */
package com.zenvabex.accessibility.ui.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.ui.theme.BigEyeColors

/**
 * Shows the mascot, title and subtitle for durationMillis, then calls onFinished once.
 */
@Composable
fun WangNuniSplashScreen(
    onFinished: () -> Unit,
    durationMillis: Long = WangNuniSplashState.DEFAULT_DURATION_MILLIS,
    modifier: Modifier = Modifier,
) {
    // remember keeps one state object across recompositions. A new object would be a new effect
    // key, which would restart the wait and could call onFinished a second time.
    val splashState = remember { WangNuniSplashState() }
    // The latest callback is read when the delay ends, so a new lambda does not restart the wait.
    val currentOnFinished by rememberUpdatedState(onFinished)
    // A change to durationMillis cancels the running coroutine and starts a new wait with the new
    // value. The coroutine is also cancelled when the splash leaves the composition.
    LaunchedEffect(splashState, durationMillis) {
        // complete() succeeds only once, so the splash never finishes twice.
        if (splashState.completeAfterDelay(durationMillis)) currentOnFinished()
    }
    // The Surface supplies the onBackground content color that the title uses. The semantics
    // testTag is the handle the UI tests use to tell whether the splash is still shown.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .semantics { testTag = "splash_screen" },
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The mascot has a content description from resources, so screen readers announce it
            // rather than skipping it as decoration.
            Image(
                painter = painterResource(R.drawable.wangnuni_mascot),
                contentDescription = stringResource(R.string.splash_logo_content_description),
                modifier = Modifier.size(160.dp),
            )
            Text(
                text = stringResource(R.string.splash_title),
                style = MaterialTheme.typography.displayLarge,
                textAlign = TextAlign.Center,
            )
            // Only the subtitle overrides its color, with BigEyeColors.headerAccent. The title
            // keeps the Surface's content color.
            Text(
                text = stringResource(R.string.splash_subtitle),
                color = BigEyeColors.headerAccent,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
