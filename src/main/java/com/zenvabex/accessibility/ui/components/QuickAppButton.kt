/*
 * Two public overloads draw a tall, full-width button showing either a vector icon or a bitmap
 * icon above a centered label. Each overload wraps its icon in a fixed 42 dp composable and hands
 * it to one private layout, so both kinds of button share the same shape, colors and spacing.
 * Callers pick the overload by the icon type they have.
 */
package com.zenvabex.accessibility.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The icon has a null content description, so only the label text describes the button.
 */
@Composable
fun QuickAppButton(
    label: String,
    icon: ImageVector,
    containerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
) {
    QuickAppButtonContent(
        label = label,
        containerColor = containerColor,
        onClick = onClick,
        modifier = modifier,
        iconContent = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = iconModifier.size(42.dp),
            )
        },
    )
}

@Composable
fun QuickAppButton(
    label: String,
    icon: ImageBitmap,
    containerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
) {
    // ContentScale.Fit scales the bitmap to fit inside the 42 dp box while keeping its aspect
    // ratio.
    QuickAppButtonContent(
        label = label,
        containerColor = containerColor,
        onClick = onClick,
        modifier = modifier,
        iconContent = {
            Image(
                bitmap = icon,
                contentDescription = null,
                modifier = iconModifier.size(42.dp),
                contentScale = ContentScale.Fit,
            )
        },
    )
}

/**
 * The icon is passed in as a composable slot so this layout does not depend on how either overload
 * draws it.
 */
@Composable
private fun QuickAppButtonContent(
    label: String,
    containerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier,
    iconContent: @Composable () -> Unit,
) {
    // The minimum height of 104 dp lets a long label wrap and make the button taller. The white
    // content color tints the text and the vector Icon, but the bitmap Image is not tinted.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 104.dp),
        shape = MaterialTheme.shapes.large,
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = Color.White,
        ),
        contentPadding = ButtonDefaults.ContentPadding,
    ) {
        // The 8 dp vertical padding and the 8 dp gap between the icon and the label add to the
        // button's own content padding.
        Column(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            iconContent()
            Text(
                text = label,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
