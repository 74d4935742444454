/*
 * Renders a full-screen guidance page for screen magnification, chosen by a MagnificationScreen
 * value. MagnificationSetupScreen puts a LazyColumn on a themed Surface, adds an exit row first,
 * then hands off to one of three LazyListScope builders. Each builder appends prebuilt rows from
 * MagnificationGuidanceItems and then two full-width buttons. The screen keeps no state and only
 * forwards clicks to the caller's lambdas. The icon, title and description composables are
 * internal, so the rest of the module can reach them, while the button helpers stay private to
 * this file.
 */
package com.zenvabex.accessibility.ui.magnification

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.SettingsAccessibility
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenvabex.accessibility.accessibility.MagnificationScreen
import com.zenvabex.accessibility.ui.components.WangNuniExitButton

/**
 * This shows one guidance layout for the given screen. Every variant builds the same rows: icon,
 * title, description, primary button and secondary button; Setup adds the restricted-settings path.
 */
@Composable
fun MagnificationSetupScreen(
    screen: MagnificationScreen,
    onOpenSettings: () -> Unit,
    onLater: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onExit: () -> Unit = {},
) {
    // Setting contentColor here gives every Text and untinted Icon below the onBackground color
    // without passing it down.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // Safe-drawing insets keep rows clear of the system bars, cutouts and keyboard. The
        // content padding is added inside those insets, and spacedBy puts 20 dp between every pair
        // of rows.
        LazyColumn(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The exit row comes first for every variant. Because onExit defaults to an empty
            // lambda, the button does nothing unless the caller supplies a handler.
            item { WangNuniExitButton(onExit, Modifier.fillMaxWidth()) }
            // Home reuses the Setup builder, so the two render identically. onRetry is reached
            // only from the Error branch.
            when (screen) {
                MagnificationScreen.Setup -> setupContent(onOpenSettings, onLater)
                MagnificationScreen.ManualSetup -> manualSetupContent(onOpenSettings, onLater)
                MagnificationScreen.Error -> errorContent(onOpenSettings, onRetry)
                MagnificationScreen.Home -> setupContent(onOpenSettings, onLater)
            }
        }
    }
}

private fun LazyListScope.setupContent(
    onOpenSettings: () -> Unit,
    onLater: () -> Unit,
) {
    // Setup is the only variant with two description rows, giving four guidance rows before its
    // buttons.
    item(content = MagnificationGuidanceItems.guidanceIconEnable)
    item(content = MagnificationGuidanceItems.guidanceTitleEnable)
    item(content = MagnificationGuidanceItems.guidanceDescriptionFirst)
    item(content = MagnificationGuidanceItems.guidanceDescriptionPath)
    item { PrimaryActionButton("화면 확대 기능 켜기", onOpenSettings) }
    item { SecondaryActionButton("나중에 하기", onLater) }
}

private fun LazyListScope.manualSetupContent(
    onOpenSettings: () -> Unit,
    onLater: () -> Unit,
) {
    // Shown only when the settings screen could not be opened, so it gives the path by hand.
    item(content = MagnificationGuidanceItems.guidanceIconCannotOpen)
    item(content = MagnificationGuidanceItems.guidanceTitleCannotOpen)
    item(content = MagnificationGuidanceItems.guidanceDescriptionSettings)
    // This calls the same onOpenSettings lambda as the Setup primary button; only the label
    // differs.
    item { PrimaryActionButton("설정 다시 열기", onOpenSettings) }
    item { SecondaryActionButton("나중에 하기", onLater) }
}

private fun LazyListScope.errorContent(
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
) {
    item(content = MagnificationGuidanceItems.guidanceIconFailed)
    item(content = MagnificationGuidanceItems.guidanceTitleFailed)
    item(content = MagnificationGuidanceItems.guidanceDescriptionCheck)
    // Error swaps the roles: retry is the prominent filled button and opening settings is the
    // outlined one.
    item { PrimaryActionButton("다시 해보기", onRetry) }
    item { SecondaryActionButton("설정 확인하기", onOpenSettings) }
}

@Composable
internal fun GuidanceIcon(isError: Boolean) {
    // The single flag picks both the glyph and its tint, so they always match. true gives
    // ErrorOutline in the error color; false gives SettingsAccessibility in the primary color.
    val imageVector = if (isError) {
        Icons.Filled.ErrorOutline
    } else {
        Icons.Filled.SettingsAccessibility
    }
    val tint = if (isError) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.primary
    }
    // A null contentDescription marks the icon as decorative for screen readers, so only the text
    // rows carry the meaning.
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = Modifier.size(64.dp),
        tint = tint,
    )
}

@Composable
internal fun GuidanceTitle(text: String) {
    // fillMaxWidth is needed for TextAlign.Center to center wrapped lines across the column;
    // otherwise the text would be only as wide as itself.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.displayMedium,
    )
}

@Composable
internal fun GuidanceDescription(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineMedium,
    )
}

@Composable
private fun PrimaryActionButton(label: String, onClick: () -> Unit) {
    // heightIn sets a minimum, not a fixed height, so a label that wraps at large font scales
    // makes the button taller instead of being clipped.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp),
    ) {
        Text(label, style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
private fun SecondaryActionButton(label: String, onClick: () -> Unit) {
    // Same width and minimum height as the primary button, so only the outlined style tells the
    // two apart.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp),
    ) {
        Text(label, style = MaterialTheme.typography.titleLarge)
    }
}
