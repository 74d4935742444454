/*
 * Holds each icon's shape list in unit-square coordinates, with 0 at the top-left and 1 at the
 * bottom-right. The drawable paints the commands in list order, so later shapes cover earlier
 * ones.
 */
package com.zenvabex.accessibility.accessibility

internal object FloatingTouchReadIconGeometry {
    fun commands(icon: FloatingTouchReadIcon): List<FloatingTouchReadDrawCommand> = when (icon) {
        // A small rectangle joins a four-point cone along x 0.31. Two arcs then open to the right:
        // the inner one spans -55 to 55 degrees and the outer one -50 to 50.
        FloatingTouchReadIcon.Speaker -> listOf(
            FloatingTouchReadDrawCommand.FilledRect(0.16f, 0.42f, 0.31f, 0.58f),
            FloatingTouchReadDrawCommand.FilledPolygon(
                listOf(
                    FloatPoint(0.31f, 0.42f),
                    FloatPoint(0.55f, 0.24f),
                    FloatPoint(0.55f, 0.76f),
                    FloatPoint(0.31f, 0.58f),
                ),
            ),
            FloatingTouchReadDrawCommand.StrokeArc(0.45f, 0.32f, 0.75f, 0.68f, -55f, 110f, 0.055f),
            FloatingTouchReadDrawCommand.StrokeArc(0.43f, 0.20f, 0.87f, 0.80f, -50f, 100f, 0.055f),
        )

        // A thick vertical stroke runs from y 0.72 up to 0.31. Two thinner strokes branch up and
        // outward from y 0.68. A dot sits at y 0.25, and an arc centred on it spans 210 to 330
        // degrees, curving over the top.
        FloatingTouchReadIcon.Finger -> listOf(
            FloatingTouchReadDrawCommand.StrokeLine(FloatPoint(0.50f, 0.72f), FloatPoint(0.50f, 0.31f), 0.15f),
            FloatingTouchReadDrawCommand.StrokeLine(FloatPoint(0.50f, 0.68f), FloatPoint(0.38f, 0.57f), 0.11f),
            FloatingTouchReadDrawCommand.StrokeLine(FloatPoint(0.50f, 0.68f), FloatPoint(0.62f, 0.57f), 0.11f),
            FloatingTouchReadDrawCommand.FilledCircle(FloatPoint(0.50f, 0.25f), 0.045f),
            FloatingTouchReadDrawCommand.StrokeArc(0.34f, 0.09f, 0.66f, 0.41f, 210f, 120f, 0.05f),
        )

        // A square inset by 0.27 on every side, so it is 0.46 of the side wide.
        FloatingTouchReadIcon.Stop -> listOf(
            FloatingTouchReadDrawCommand.FilledRect(0.27f, 0.27f, 0.73f, 0.73f),
        )

        // A single horizontal stroke across the middle.
        FloatingTouchReadIcon.Neutral -> listOf(
            FloatingTouchReadDrawCommand.StrokeLine(FloatPoint(0.27f, 0.50f), FloatPoint(0.73f, 0.50f), 0.13f),
        )
    }
}
