/*
 * Draws an exit button that calls onExit on click and shows a small line-drawn eye icon beside a
 * text label. The container color comes from BigEyeColors.exit. The theme's onPrimary color tints
 * both the label and every icon stroke, so the icon matches the text. Label strings and the icon
 * color are read during composition and then handed to the non-composable semantics and draw
 * lambdas.
 */
package com.zenvabex.accessibility.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.ui.theme.BigEyeColors

/**
 * 왕누니 종료 버튼입니다.
 *
 * TalkBack이 읽을 접근성 라벨과 상태 설명을 semantics로 명시하고,
 * 64dp 최소 터치 영역을 보장합니다.
 * 장식용 눈 아이콘 Canvas는 semantics를 비워 중복 낭독을 방지합니다.
 */
@Composable
internal fun WangNuniExitButton(onExit: () -> Unit, modifier: Modifier = Modifier) {
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // lambda below.
    val contentDescription = stringResource(R.string.wangnuni_exit_content_description)
    val stateDescription = stringResource(R.string.wangnuni_exit_state_description)
    Button(
        onClick = onExit,
        // 접근성 라벨과 상태 설명을 종료 버튼에 직접 지정합니다.
        modifier = modifier
            .sizeIn(minWidth = 64.dp, minHeight = 64.dp)
            .semantics {
                // The this. qualifier targets the semantics properties; without it the names
                // resolve to the local vals of the same name, which cannot be reassigned.
                this.contentDescription = contentDescription
                this.stateDescription = stateDescription
            },
        colors = ButtonDefaults.buttonColors(
            containerColor = BigEyeColors.exit,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ),
        contentPadding = ButtonDefaults.ContentPadding,
    ) {
        // Captured in composition because the Canvas draw lambda is not composable and cannot read
        // MaterialTheme.
        val onPrimaryColor = MaterialTheme.colorScheme.onPrimary
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Canvas(modifier = Modifier.size(20.dp).clearAndSetSemantics {}) {
                // Converted with the draw scope's density, so 1.5dp becomes 3px at density 2.0.
                val strokeWidth = 1.5.dp.toPx()
                val lidBounds = Size(size.width, size.height)
                drawArc(
                    color = onPrimaryColor,
                    startAngle = 0f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(0f, size.height / 2f),
                    size = lidBounds,
                    style = Stroke(width = strokeWidth),
                )
                drawArc(
                    color = onPrimaryColor,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(0f, -size.height / 2f),
                    size = lidBounds,
                    style = Stroke(width = strokeWidth),
                )
                // The radius scales with the canvas height: a 20dp canvas at density 2.0 is 40px,
                // which gives an 8.8px radius around the center.
                drawCircle(
                    color = onPrimaryColor,
                    radius = size.height * 0.22f,
                    center = Offset(size.width / 2f, size.height / 2f),
                )
                // A vertical stroke at the horizontal center runs from 62% to 34% of the height,
                // which is y 24.8 to 13.6 on a 40px canvas.
                drawLine(
                    color = onPrimaryColor,
                    start = Offset(size.width * 0.5f, size.height * 0.62f),
                    end = Offset(size.width * 0.5f, size.height * 0.34f),
                    strokeWidth = strokeWidth,
                )
            }
            // The Row's 8dp spacing applies on both sides of this spacer, so the icon-to-label gap
            // is 8 + 4 + 8 = 20dp.
            Spacer(modifier = Modifier.width(4.dp))
            // Capping the label at two lines with an ellipsis keeps a long or enlarged label from
            // growing the button's height without limit.
            Text(
                text = stringResource(R.string.wangnuni_exit_label),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
