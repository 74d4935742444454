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
 * This shows one guidance layout for the given screen. Every variant builds the same five rows:
 * icon, title, description, primary button and secondary button.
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
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        LazyColumn(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The exit button is always the first item, above every variant's content, and does
            // nothing unless onExit is passed.
            item { WangNuniExitButton(onExit, Modifier.fillMaxWidth()) }
            when (screen) {
                MagnificationScreen.Setup -> setupContent(onOpenSettings, onLater)
                MagnificationScreen.ManualSetup -> manualSetupContent(onOpenSettings, onLater)
                MagnificationScreen.Error -> errorContent(onOpenSettings, onRetry)
                // Home has no layout of its own and shows the same setup guidance as Setup.
                MagnificationScreen.Home -> setupContent(onOpenSettings, onLater)
            }
        }
    }
}

/**
 * Both buttons lead to settings or postpone, so this variant has no retry path.
 */
private fun LazyListScope.setupContent(
    onOpenSettings: () -> Unit,
    onLater: () -> Unit,
) {
    item { GuidanceIcon(isError = false) }
    item { GuidanceTitle("화면 확대 기능을\nThis guides 왕누니가 직접 켜드려요") }
    item {
        GuidanceDescription(
            "왕누니가 접근성 설정 화면을 열어드릴게요.\n화면에 뜨는 안내대로 따라서 화면 확대 기능을 함께 켜주세요.",
        )
    }
    item { PrimaryActionButton("화면 확대 기능 켜기", onOpenSettings) }
    item { SecondaryActionButton("나중에 하기", onLater) }
}

private fun LazyListScope.manualSetupContent(
    onOpenSettings: () -> Unit,
    onLater: () -> Unit,
) {
    item { GuidanceIcon(isError = false) }
    item { GuidanceTitle("설정 순서가 조금 달라요") }
    item {
        GuidanceDescription(
            "이 휴대폰은 처음부터 스위치가 켜진 상태로 안내해요.\n접근성 설정에 들어가셨다면 '화면 확대' 메뉴를 누른 뒤 토글이 켜져 있는지만 확인해주세요.",
        )
    }
    item { PrimaryActionButton("설정 다시 열기", onOpenSettings) }
    item { SecondaryActionButton("나중에 하기", onLater) }
}

private fun LazyListScope.errorContent(
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
) {
    item { GuidanceIcon(isError = true) }
    item { GuidanceTitle("편집 화면을 읽어오지 못했어요") }
    item {
        GuidanceDescription(
            "접근성 서비스가 꺼져 있거나 아직 연결 중일 수 있어요.\n상태 표시기를 확인하신 뒤 다시 해보거나 설정을 열어주세요.",
        )
    }
    // On the error screen, retry is the primary action and settings the secondary, the reverse of
    // the other two screens.
    item { PrimaryActionButton("다시 해보기", onRetry) }
    item { SecondaryActionButton("설정 확인하기", onOpenSettings) }
}

@Composable
private fun GuidanceIcon(isError: Boolean) {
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
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = Modifier.size(64.dp),
        tint = tint,
    )
}

@Composable
private fun GuidanceTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.displayMedium,
    )
}

@Composable
private fun GuidanceDescription(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineMedium,
    )
}

@Composable
private fun PrimaryActionButton(label: String, onClick: () -> Unit) {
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
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp),
    ) {
        Text(label, style = MaterialTheme.typography.titleLarge)
    }
}
