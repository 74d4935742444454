/*
 * Renders the home screen header: a brand logo, a title and subtitle, and an exit button that
 * passes taps to the caller's onExit callback. WangNuniHeader reads the available width and the
 * system font scale, then picks one of two arrangements, both built from the same private logo and
 * text composables with only size and alignment changed. The text composable emits its two Text
 * elements straight into whichever column hosts it, so that column's spacing sets the gap between
 * title and subtitle.
 */
package com.zenvabex.accessibility.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.ui.components.WangNuniExitButton
import com.zenvabex.accessibility.ui.theme.BigEyeColors

@Composable
fun WangNuniHeader(
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Stack the header vertically when text is scaled up or the available width is narrow.
        val largeTextLayout = LocalDensity.current.fontScale >= 1.5f || maxWidth < 360.dp
        // For example, fontScale 1.3 on a 411dp-wide screen keeps the single row, while fontScale
        // 1.5 at any width, or 1.0 at 320dp wide, switches to the stacked column.
        if (largeTextLayout) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The logo shrinks to 80dp here, against 88dp in the row layout, and
                    // SpaceBetween pins it to the start with the exit button at the far end.
                    WangNuniLogo(size = 80.dp)
                    WangNuniExitButton(onExit = onExit)
                }
                // Title and subtitle land directly in this Column, so they sit 12dp apart and are
                // centered by the default alignment.
                WangNuniHeaderCopy()
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                WangNuniLogo(size = 88.dp)
                // weight(1f) gives the text whatever width the logo and exit button leave, which
                // keeps the button at the end edge, and the 4dp spacing separates title from
                // subtitle.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    WangNuniHeaderCopy(textAlign = TextAlign.Start)
                }
                WangNuniExitButton(onExit = onExit)
            }
        }
    }
}

@Composable
private fun WangNuniLogo(size: Dp) {
    Image(
        painter = painterResource(R.drawable.wangnuni_brand_logo),
        contentDescription = stringResource(R.string.home_logo_content_description),
        modifier = Modifier.size(size),
    )
}

@Composable
private fun WangNuniHeaderCopy(
    textAlign: TextAlign = TextAlign.Center,
) {
    Text(
        text = stringResource(R.string.home_title),
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.displayLarge,
        textAlign = textAlign,
    )
    Text(
        text = stringResource(R.string.home_subtitle),
        modifier = Modifier.fillMaxWidth(),
        color = BigEyeColors.headerAccent,
        style = MaterialTheme.typography.headlineMedium,
        textAlign = textAlign,
    )
}
