/*
 * Draws one large, full-width Compose button whose icon, colours and two text lines all switch on
 * the caller's magnified flag. It holds no state of its own, so its look changes only when the
 * caller passes a new flag, usually after handling onClick. Setting processing to true disables
 * it.
 */
package com.zenvabex.accessibility.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun PrimaryMagnifierButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    magnified: Boolean = false,
    processing: Boolean = false,
) {
    // While processing is true the button is disabled, so taps during the work are ignored. The
    // height has a 132 dp minimum rather than a fixed value, so the button stays a large target
    // and can still grow for larger text.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 132.dp),
        enabled = !processing,
        shape = MaterialTheme.shapes.extraLarge,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (magnified) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.primary
            },
            contentColor = if (magnified) {
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                MaterialTheme.colorScheme.onPrimary
            },
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp),
        contentPadding = ButtonDefaults.ContentPadding,
    ) {
        Column(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon's contentDescription is null because the text below carries the meaning, so
            // screen readers announce the label without a duplicate.
            Icon(
                imageVector = if (magnified) Icons.Filled.ZoomOutMap else Icons.Filled.ZoomIn,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
            )
            Text(
                text = if (magnified) "원래대로 보기" else "화면 크게 보기",
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            Text(
                text = if (magnified) "한 번 누르면 원래 크기로 돌아가요" else "한 번 누르면 크게 보여요",
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}
