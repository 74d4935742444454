/*
 * Paints one FloatingTouchReadIcon in a single colour as an Android Drawable. It asks
 * FloatingTouchReadIconGeometry for unit-square commands and maps them onto the largest square
 * centred in the bounds. One shared Paint is reused, with its style and stroke width reset for
 * each command. Alpha and colour filter changes go to that Paint and request a redraw.
 */
package com.zenvabex.accessibility.accessibility

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class FloatingTouchReadIconDrawable(
    val icon: FloatingTouchReadIcon,
    val iconColor: Int,
    private val sizePx: Int,
) : Drawable() {
    /**
     * Only the colour is fixed here. Round caps and joins give stroke ends a rounded look, and
     * each command sets its own style.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = iconColor
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        // Sizes the bounds to sizePx square so the drawable paints even if no caller sets bounds.
        // A later setBounds replaces this.
        setBounds(0, 0, sizePx, sizePx)
    }

    override fun draw(canvas: Canvas) {
        // With bounds of 100x60, side is 60, left is offset by 20 and top by 0, so the icon stays
        // square and centred.
        val side = minOf(bounds.width(), bounds.height()).toFloat()
        if (side <= 0f) return
        val left = bounds.left + ((bounds.width() - side) / 2f)
        val top = bounds.top + ((bounds.height() - side) / 2f)

        // Maps unit coordinates to pixels. With side 60 and left 20, x(0.5) gives 50.
        fun x(value: Float) = left + (value * side)
        fun y(value: Float) = top + (value * side)

        FloatingTouchReadIconGeometry.commands(icon).forEach { command ->
            when (command) {
                is FloatingTouchReadDrawCommand.FilledRect -> {
                    paint.style = Paint.Style.FILL
                    canvas.drawRect(
                        x(command.left),
                        y(command.top),
                        x(command.right),
                        y(command.bottom),
                        paint,
                    )
                }

                is FloatingTouchReadDrawCommand.StrokeLine -> {
                    paint.style = Paint.Style.STROKE
                    // The stroke width scales with the side. A width of 0.15 at side 60 gives a 9
                    // px stroke.
                    paint.strokeWidth = command.width * side
                    canvas.drawLine(x(command.start.x), y(command.start.y), x(command.end.x), y(command.end.y), paint)
                }

                is FloatingTouchReadDrawCommand.FilledPolygon -> {
                    // Skips an empty polygon, since first() would throw on it. return@forEach only
                    // moves on to the next command.
                    if (command.points.isEmpty()) return@forEach
                    val path = Path().apply {
                        moveTo(x(command.points.first().x), y(command.points.first().y))
                        command.points.drop(1).forEach { point -> lineTo(x(point.x), y(point.y)) }
                        // Joins the last point back to the first so the fill covers a closed
                        // shape.
                        close()
                    }
                    paint.style = Paint.Style.FILL
                    canvas.drawPath(path, paint)
                }

                is FloatingTouchReadDrawCommand.StrokeArc -> {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = command.width * side
                    // useCenter is false, so only the curved stroke is drawn, not a pie wedge.
                    canvas.drawArc(
                        RectF(
                            x(command.left),
                            y(command.top),
                            x(command.right),
                            y(command.bottom),
                        ),
                        command.startAngle,
                        command.sweepAngle,
                        false,
                        paint,
                    )
                }

                is FloatingTouchReadDrawCommand.FilledCircle -> {
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(x(command.center.x), y(command.center.y), command.radius * side, paint)
                }
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Required by Drawable")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Reports sizePx for both dimensions, matching the default bounds.
     */
    override fun getIntrinsicWidth(): Int = sizePx

    override fun getIntrinsicHeight(): Int = sizePx
}
