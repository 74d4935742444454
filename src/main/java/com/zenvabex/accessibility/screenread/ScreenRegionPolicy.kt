/*
 * Computes the rectangle of a screen capture region and keeps it inside a display safe area at a
 * minimum size. Creating, moving and resizing a region each build a candidate rectangle and pass
 * it through clamp, which first settles the size and then shifts the position. The three expand
 * functions each grow an existing region a step further: toward a clipped edge, to full safe width
 * with more height, or to the whole safe area. Each expand function returns null when
 * safe.contains rejects the input or when the result would not change it.
 */
package com.zenvabex.accessibility.screenread

import com.zenvabex.accessibility.readaloud.ScreenPoint
import kotlin.math.max
import kotlin.math.min

object ScreenRegionPolicy {
    /**
     * Both minimums hold only while the safe area is larger than them, because clamp caps each
     * side at the safe area size.
     */
    const val MIN_WIDTH = 160f
    const val MIN_HEIGHT = 96f
    private const val DEFAULT_WIDTH = 640f
    private const val DEFAULT_HEIGHT = 300f

    /** 주어진 점을 중심으로 기본 크기의 초기 사각형을 만든다. */
    fun defaultAt(
        point: ScreenPoint,
        safe: DisplaySafeArea,
    ): PhysicalScreenRect {
        // Capping at the safe size lets the centered rectangle fit; a 500-wide safe area gives a
        // width of 500, not 640.
        val width = min(DEFAULT_WIDTH, safe.right - safe.left)
        val height = min(DEFAULT_HEIGHT, safe.bottom - safe.top)
        // A point near an edge gets shifted rather than shrunk; with point.x 100, safe.left 0 and
        // width 640, left -220 becomes 0 and right becomes 640.
        return clamp(
            PhysicalScreenRect(
                left = point.x - width / 2f,
                top = point.y - height / 2f,
                right = point.x + width / 2f,
                bottom = point.y + height / 2f,
            ),
            safe,
        )
    }

    fun move(
        rect: PhysicalScreenRect,
        dx: Float,
        dy: Float,
        safe: DisplaySafeArea,
    ): PhysicalScreenRect = clamp(
        PhysicalScreenRect(
            left = rect.left + dx,
            top = rect.top + dy,
            right = rect.right + dx,
            bottom = rect.bottom + dy,
        ),
        safe,
    )

    /** 선택된 모서리 하나만 움직여 반대쪽 경계를 고정한다. */
    fun resize(
        rect: PhysicalScreenRect,
        handle: ResizeHandle,
        dx: Float,
        dy: Float,
        safe: DisplaySafeArea,
    ): PhysicalScreenRect {
        var left = rect.left
        var top = rect.top
        var right = rect.right
        var bottom = rect.bottom
        when (handle) {
            ResizeHandle.TopLeft -> {
                left += dx
                top += dy
            }
            ResizeHandle.TopRight -> {
                right += dx
                top += dy
            }
            ResizeHandle.BottomLeft -> {
                left += dx
                bottom += dy
            }
            ResizeHandle.BottomRight -> {
                right += dx
                bottom += dy
            }
        }
        // If a drag shrinks or crosses the box, the moved edge is pushed back and the opposite
        // edge stays fixed; with right 400 and left dragged to 300, the width of 100 sets left to
        // 240.
        if (right - left < MIN_WIDTH) {
            if (handle == ResizeHandle.TopLeft || handle == ResizeHandle.BottomLeft) {
                left = right - MIN_WIDTH
            } else {
                right = left + MIN_WIDTH
            }
        }
        if (bottom - top < MIN_HEIGHT) {
            if (
                handle == ResizeHandle.TopLeft || handle == ResizeHandle.TopRight
            ) {
                top = bottom - MIN_HEIGHT
            } else {
                bottom = top + MIN_HEIGHT
            }
        }
        // clamp may still shift the whole box, so the fixed edge can move when the result would
        // leave the safe area.
        return clamp(PhysicalScreenRect(left, top, right, bottom), safe)
    }

    /**
     * 잘린 세로 경계 쪽으로만 확장하고 좌우 경계는 유지한다.
     *
     * 잘린 경계가 없거나 사각형이 안전 영역 밖에 있거나 확장해도 커지지 않으면 null을 반환한다.
     */
    fun expandForClippedBubble(
        rect: PhysicalScreenRect,
        edge: CaptureEdge,
        safe: DisplaySafeArea,
    ): PhysicalScreenRect? {
        if (edge == CaptureEdge.None || !safe.contains(rect)) return null
        // Growth is at least MIN_HEIGHT; a box 120 tall with Both gets delta 120 and requests a
        // height of 360.
        val delta = max(rect.height, MIN_HEIGHT)
        val requested =
            when (edge) {
                CaptureEdge.Top -> PhysicalScreenRect(rect.left, rect.top - delta, rect.right, rect.bottom)
                CaptureEdge.Bottom -> PhysicalScreenRect(rect.left, rect.top, rect.right, rect.bottom + delta)
                CaptureEdge.Both -> PhysicalScreenRect(rect.left, rect.top - delta, rect.right, rect.bottom + delta)
                CaptureEdge.None -> rect
            }
        val expanded = clamp(requested, safe)
        // When the box already touches the clipped edge, clamp moves it back and the extra height
        // appears on the other side. Null comes only when the height is already capped at the safe
        // height.
        return expanded.takeIf { it.width > rect.width || it.height > rect.height }
    }

    /** 안전 영역 전체 너비와 더 큰 높이로 넓힌 영역을 반환하고, 달라지지 않으면 null을 반환한다. */
    fun expandForNoTextRetry(
        rect: PhysicalScreenRect,
        safe: DisplaySafeArea,
    ): PhysicalScreenRect? {
        if (!safe.contains(rect)) return null
        // Height doubles with a floor of 600 and a cap of the safe height; 200 becomes 600, and
        // 400 with a 700 safe height becomes 700.
        val height = min(max(rect.height * 2f, 600f), safe.bottom - safe.top)
        val centerY = (rect.top + rect.bottom) / 2f
        val expanded = clamp(
            PhysicalScreenRect(
                left = safe.left,
                top = centerY - height / 2f,
                right = safe.right,
                bottom = centerY + height / 2f,
            ),
            safe,
        )
        // Comparison uses PhysicalScreenRect equality, so a box already at full width and this
        // height gives null.
        return expanded.takeIf { it != rect }
    }

    /**
     * 전체 안전 영역을 반환한다.
     *
     * 이미 같은 영역이면 null을 반환한다.
     */
    fun expandForFinalRetry(
        rect: PhysicalScreenRect,
        safe: DisplaySafeArea,
    ): PhysicalScreenRect? {
        if (!safe.contains(rect)) return null
        // This box is not clamped, so the minimum sizes do not apply to it.
        val fullSafeDisplay = PhysicalScreenRect(
            left = safe.left,
            top = safe.top,
            right = safe.right,
            bottom = safe.bottom,
        )
        return fullSafeDisplay.takeIf { it != rect }
    }

    private fun clamp(
        rect: PhysicalScreenRect,
        safe: DisplaySafeArea,
    ): PhysicalScreenRect {
        val width = min(max(rect.width, MIN_WIDTH), safe.right - safe.left)
        val height = min(max(rect.height, MIN_HEIGHT), safe.bottom - safe.top)
        // Example: with safe 0..1080, left 1000 and width 200, left becomes min(1000, 880) = 880.
        val left = min(max(rect.left, safe.left), safe.right - width)
        val top = min(max(rect.top, safe.top), safe.bottom - height)
        // Right and bottom are rebuilt from left plus width, so the box keeps its size after a
        // shift.
        return PhysicalScreenRect(left, top, left + width, top + height)
    }
}
