/*
 * Computes the next center for a magnified view, either one fixed step in a direction or a finger
 * drag. Both methods clamp the new center into the given bounds and return a copy of the snapshot
 * with only the center changed. They return null when the view is not magnified, the center is
 * unknown, the bounds are invalid, or clamping leaves the center where it was, so null means there
 * is nothing to apply.
 */
package com.zenvabex.accessibility.accessibility

class MagnificationPanController(private val stepFraction: Float = DEFAULT_STEP_FRACTION) {
    private companion object {
        const val DEFAULT_STEP_FRACTION = 0.20f
    }

    init {
        // A fraction of zero would never move the view, and one above 1 would step past the whole
        // span.
        require(stepFraction.isFinite() && stepFraction > 0f && stepFraction <= 1f)
    }

    fun target(
        current: MagnificationSnapshot,
        direction: PanDirection,
        bounds: MagnificationCenterBounds,
    ): MagnificationSnapshot? {
        if (!current.magnified || !current.hasKnownCenter || !bounds.isValid) return null

        // Each step is a share of the bounds span: with bounds 0..1000 and the default 0.20, one
        // press moves the center 200 units.
        val stepX = (bounds.maxX - bounds.minX) * stepFraction
        val stepY = (bounds.maxY - bounds.minY) * stepFraction
        val nextCenterX = when (direction) {
            PanDirection.Left -> current.centerX - stepX
            PanDirection.Right -> current.centerX + stepX
            PanDirection.Up, PanDirection.Down -> current.centerX
        }.coerceIn(bounds.minX, bounds.maxX)
        val nextCenterY = when (direction) {
            PanDirection.Up -> current.centerY - stepY
            PanDirection.Down -> current.centerY + stepY
            PanDirection.Left, PanDirection.Right -> current.centerY
        }.coerceIn(bounds.minY, bounds.maxY)

        return if (nextCenterX == current.centerX && nextCenterY == current.centerY) {
            null
        } else {
            current.copy(centerX = nextCenterX, centerY = nextCenterY)
        }
    }

    fun targetForDrag(
        current: MagnificationSnapshot,
        fingerDelta: FloatPoint,
        bounds: MagnificationCenterBounds,
    ): MagnificationSnapshot? {
        if (!current.magnified || current.scale <= 1f || !current.scale.isFinite()) return null
        if (!current.hasKnownCenter || !bounds.isValid) return null
        if (!fingerDelta.x.isFinite() || !fingerDelta.y.isFinite()) return null

        // Dividing by scale turns finger travel into center travel, in the opposite direction: at
        // scale 3, a finger move of +90 in x shifts the center by -30.
        val nextCenterX = (current.centerX - (fingerDelta.x / current.scale))
            .coerceIn(bounds.minX, bounds.maxX)
        val nextCenterY = (current.centerY - (fingerDelta.y / current.scale))
            .coerceIn(bounds.minY, bounds.maxY)
        return if (nextCenterX == current.centerX && nextCenterY == current.centerY) {
            null
        } else {
            current.copy(centerX = nextCenterX, centerY = nextCenterY)
        }
    }
}
