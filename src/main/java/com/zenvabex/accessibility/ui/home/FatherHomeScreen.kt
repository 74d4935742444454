/*
 * Builds a scrolling home screen whose buttons never act on their own but hand a HomeAction to the
 * caller's onAction. FatherHomeScreen resolves an icon provider and loads the icon for the Kakao
 * quick action once. It then lays out a header, the magnifier button, a quick-action block and
 * feature buttons, with the optional entries chosen by UserSettings. QuickActionLayout turns the
 * enabled settings into an ordered action list and shows it as one column or as rows of two, and
 * QuickActionButton maps each action to its own button. Every button carries a fixed test tag so
 * UI tests can find it.
 */
package com.zenvabex.accessibility.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.accessibility.MagnificationUiState
import com.zenvabex.accessibility.settings.SettingsDefaults
import com.zenvabex.accessibility.settings.UserSettings
import com.zenvabex.accessibility.ui.components.LargeFeatureButton
import com.zenvabex.accessibility.ui.components.PrimaryMagnifierButton
import com.zenvabex.accessibility.ui.components.QuickAppButton
import com.zenvabex.accessibility.ui.theme.BigEyeColors
import com.zenvabex.accessibility.ui.theme.BigEyeTheme

@Composable
fun FatherHomeScreen(
    onAction: (HomeAction) -> Unit,
    modifier: Modifier = Modifier,
    magnificationState: MagnificationUiState = MagnificationUiState(),
    settings: UserSettings = SettingsDefaults.userSettings,
    installedAppIconProvider: InstalledAppIconProvider? = null,
) {
    val context = LocalContext.current
    // Keyed on context and the injected provider, so the provider is built again only when one of
    // them changes, not on every recomposition; with no provider passed, the platform package
    // manager is used.
    val appIconProvider = remember(context, installedAppIconProvider) {
        installedAppIconProvider ?: AndroidInstalledAppIconProvider(context.packageManager)
    }
    // Loading the icon inside remember keyed on the provider keeps the package lookup out of
    // recomposition; the result is passed down to every quick-action button.
    val kakaoIcon = remember(appIconProvider) { appIconProvider.loadKakaoTalk() }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // 큰 글씨나 좁은 화면에서는 좌우 여백을 줄인다.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Compact mode starts at a font scale of 1.5 or a width under 360dp; for example a
            // 411dp screen at scale 1.3 keeps 24dp side padding, while the large-font preview at
            // scale 2 drops it to 16dp.
            val useCompactActions = LocalDensity.current.fontScale >= 1.5f || maxWidth < 360.dp
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing),
                contentPadding = PaddingValues(
                    horizontal = if (useCompactActions) 16.dp else 24.dp,
                    vertical = 28.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Items are emitted in a fixed order: header, magnifier, quick actions, then
                // camera and reader when enabled, and the guardian button, which has no setting
                // and always appears.
                item { WangNuniHeader(onExit = { onAction(HomeAction.Exit) }) }
                item {
                    // The button only shows the magnified and processing flags from
                    // magificationState; switching the magnifier is left to whoever handles
                    // OpenMagnification.
                    PrimaryMagnifierButton(
                        onClick = { onAction(HomeAction.OpenMagnification) },
                        modifier = Modifier.semantics { testTag = "home_action_magnification" },
                        magnified = magnificationState.magnified,
                        processing = magnificationState.processing,
                    )
                }
                // The quick-action block is always one item even when every quick action is
                // switched off, in which case it renders an empty column.
                item { QuickActionLayout(settings, kakaoIcon, onAction) }

                if (settings.showCamera) {
                    item {
                        LargeFeatureButton(
                            title = stringResource(R.string.home_camera),
                            subtitle = stringResource(R.string.home_camera_description),
                            icon = Icons.Filled.CameraAlt,
                            tint = BigEyeColors.camera,
                            onClick = { onAction(HomeAction.OpenCamera) },
                            modifier = Modifier.semantics { testTag = "home_action_camera" },
                        )
                    }
                }
                if (settings.showReader) {
                    item {
                        LargeFeatureButton(
                            title = stringResource(R.string.home_reader),
                            subtitle = stringResource(R.string.home_reader_description),
                            icon = Icons.AutoMirrored.Filled.VolumeUp,
                            tint = BigEyeColors.reader,
                            onClick = { onAction(HomeAction.OpenReader) },
                            modifier = Modifier.semantics { testTag = "home_action_reader" },
                        )
                    }
                }
                item {
                    LargeFeatureButton(
                        title = stringResource(R.string.home_guardian),
                        subtitle = stringResource(R.string.home_guardian_description),
                        icon = Icons.Filled.Settings,
                        tint = BigEyeColors.guardian,
                        onClick = { onAction(HomeAction.OpenGuardianSettings) },
                        modifier = Modifier.semantics { testTag = "home_action_guardian" },
                    )
                }
            }
        }
    }
}

@Composable
private fun QuickActionLayout(
    settings: UserSettings,
    kakaoIcon: InstalledAppIcon,
    onAction: (HomeAction) -> Unit,
) {
    // 큰 글씨나 좁은 화면에서는 빠른 실행 버튼을 한 열로 보여준다.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Here maxWidth is measured inside the list item, after the safe-drawing insets and the
        // list's side padding, so it can differ from the outer check: on a 400dp screen the outer
        // test is not compact, but 400 minus 2 × 24dp leaves 352dp, which is under 360 and
        // switches this block to one column.
        val useCompactActions = LocalDensity.current.fontScale >= 1.5f || maxWidth < 360.dp
        // 설정에서 켠 기능만 빠른 실행 버튼으로 보여준다.
        val quickActions = buildList {
            // The list order Kakao, Phone, Messages, Contacts sets the on-screen order in both
            // layouts.
            if (settings.showKakao) add(HomeAction.OpenKakao)
            if (settings.showPhone) add(HomeAction.OpenPhone)
            if (settings.showMessages) add(HomeAction.OpenMessages)
            if (settings.showContacts) add(HomeAction.OpenContacts)
        }
        if (useCompactActions) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // In the single-column layout buttons get no width modifier, so their width is
                // whatever QuickAppButton picks by default.
                quickActions.forEach { action ->
                    QuickActionButton(action, kakaoIcon, onAction)
                }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                // chunked(2) pairs the actions, so three enabled actions give [Kakao, Phone] and
                // [Messages].
                quickActions.chunked(2).forEach { rowActions ->
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        rowActions.forEach { action ->
                            QuickActionButton(
                                action = action,
                                kakaoIcon = kakaoIcon,
                                onAction = onAction,
                                modifier = if (rowActions.size == 1) Modifier.fillMaxWidth() else Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun QuickActionButton(
    action: HomeAction,
    kakaoIcon: InstalledAppIcon,
    onAction: (HomeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the four quick actions have buttons; any other HomeAction reaching here draws nothing.
    when (action) {
        HomeAction.OpenKakao -> QuickKakaoButton(kakaoIcon, onAction, modifier)
        HomeAction.OpenPhone -> QuickPhoneButton(onAction, modifier)
        HomeAction.OpenMessages -> QuickMessageButton(onAction, modifier)
        HomeAction.OpenContacts -> QuickContactsButton(onAction, modifier)
        else -> Unit
    }
}

@Composable
private fun QuickKakaoButton(
    kakaoIcon: InstalledAppIcon,
    onAction: (HomeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both branches share the label, colour, click and outer test tag and differ only in the icon,
    // so tests tell them apart by the icon tag.
    when (kakaoIcon) {
        is InstalledAppIcon.Available -> QuickAppButton(
            label = stringResource(R.string.home_kakao),
            icon = kakaoIcon.bitmap,
            containerColor = BigEyeColors.kakao,
            onClick = { onAction(HomeAction.OpenKakao) },
            modifier = modifier.semantics { testTag = "home_action_kakao" },
            iconModifier = Modifier.semantics { testTag = "kakao_installed_icon" },
        )
        // Fallback shows a generic apps icon in place of the bitmap that Available carries.
        InstalledAppIcon.Fallback -> QuickAppButton(
            label = stringResource(R.string.home_kakao),
            icon = Icons.Filled.Apps,
            containerColor = BigEyeColors.kakao,
            onClick = { onAction(HomeAction.OpenKakao) },
            modifier = modifier.semantics { testTag = "home_action_kakao" },
            iconModifier = Modifier.semantics { testTag = "kakao_generic_icon" },
        )
    }
}

@Composable
private fun QuickPhoneButton(
    onAction: (HomeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer test tag is added to the modifier passed in, so the weight or width from the row
    // layout is kept.
    QuickAppButton(
        label = stringResource(R.string.home_phone),
        icon = Icons.Filled.Phone,
        containerColor = BigEyeColors.phone,
        onClick = { onAction(HomeAction.OpenPhone) },
        modifier = modifier.semantics { testTag = "home_action_phone" },
    )
}

@Composable
private fun QuickMessageButton(
    onAction: (HomeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Like the phone button, it appends its tag to the caller's modifier and sends only
    // OpenMessages.
    QuickAppButton(
        label = stringResource(R.string.home_messages),
        icon = Icons.Filled.Sms,
        containerColor = BigEyeColors.message,
        onClick = { onAction(HomeAction.OpenMessages) },
        modifier = modifier.semantics { testTag = "home_action_messages" },
    )
}

@Composable
private fun QuickContactsButton(
    onAction: (HomeAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Contacts follows the same pattern, sending OpenContacts and tagging the caller's modifier.
    QuickAppButton(
        label = stringResource(R.string.home_contacts),
        icon = Icons.Filled.Contacts,
        containerColor = BigEyeColors.contacts,
        onClick = { onAction(HomeAction.OpenContacts) },
        modifier = modifier.semantics { testTag = "home_action_contacts" },
    )
}

@Preview(showBackground = true)
@Composable
private fun FatherHomeScreenPreview() {
    BigEyeTheme {
        // With all defaults the preview uses SettingsDefaults, an empty magnification state and a
        // provider built from the preview context.
        FatherHomeScreen(onAction = {})
    }
}

@Preview(showBackground = true, fontScale = 2f)
@Composable
private fun FatherHomeScreenLargeFontPreview() {
    BigEyeTheme {
        // A font scale of 2 reaches the 1.5 threshold, so this preview shows the narrow padding
        // and the single-column quick actions.
        FatherHomeScreen(onAction = {})
    }
}
