/*
 * Describes icon shapes in a unit square that FloatingTouchReadIconDrawable scales to its drawn
 * side. All coordinates, stroke widths and radii are fractions of that side.
 */
package com.zenvabex.accessibility.accessibility

internal sealed interface FloatingTouchReadDrawCommand {
    data class StrokeLine(
        val start: FloatPoint,
        val end: FloatPoint,
        val width: Float,
    ) : FloatingTouchReadDrawCommand

    data class FilledRect(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    ) : FloatingTouchReadDrawCommand

    data class FilledPolygon(
        val points: List<FloatPoint>,
    ) : FloatingTouchReadDrawCommand

    /**
     * Angles are in degrees and go to Canvas.drawArc, which measures clockwise from the positive x
     * axis. The four edges bound the oval the arc follows.
     */
    data class StrokeArc(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val startAngle: Float,
        val sweepAngle: Float,
        val width: Float,
    ) : FloatingTouchReadDrawCommand

    data class FilledCircle(
        val center: FloatPoint,
        val radius: Float,
    ) : FloatingTouchReadDrawCommand
}
