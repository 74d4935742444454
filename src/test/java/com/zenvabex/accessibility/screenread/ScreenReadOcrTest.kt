/*
 * Drives HybridTouchReadResolver end to end with the real ScreenReadKoreanOcrEngine. The node
 * resolver always answers NoText so the OCR path is forced, and the capture hands back a bitmap of
 * the requested region's size showing black sample text on white. OCR completes off the test
 * thread and reports through the main looper, so the test polls until a result arrives.
 */
package com.zenvabex.accessibility.screenread

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.zenvabex.accessibility.readaloud.ReadableText
import com.zenvabex.accessibility.readaloud.ScreenPoint
import com.zenvabex.accessibility.readaloud.TouchReadResolverPort
import com.zenvabex.accessibility.readaloud.TouchReadResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The OCR fallback from a captured frame on: the host cannot take a screenshot, so the capture
 * hands over a frame drawn here; recognition and bubble choice are the app's own.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenReadOcrTest {
    /**
     * The bitmap matches the region size, 640x300 on the first pass. The text baseline at y=172
     * with 60 px glyphs puts the line near the frame's vertical middle, where the touch maps to
     * (320, 150).
     */
    private fun screenRegion(region: PhysicalScreenRect): Bitmap =
        Bitmap.createBitmap(region.width.toInt(), region.height.toInt(), Bitmap.Config.ARGB_8888).also { bitmap ->
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            canvas.drawText("안녕하세요", 170f, 172f, Paint().apply { color = Color.BLACK; textSize = 60f })
        }

    @Test
    fun theCapturedRegionAroundTheTouchIsRecognizedAndItsBubbleRead() {
        val captured = mutableListOf<PhysicalScreenRect>()
        var result: TouchReadResult? = null
        HybridTouchReadResolver(
            nodeResolver = object : TouchReadResolverPort {
                override fun resolve(point: ScreenPoint, onResolved: (TouchReadResult) -> Unit) = onResolved(TouchReadResult.NoText)
            },
            regionSelection = InvisibleTouchRegionSelection(),
            capture = object : ScreenRegionCapturePort {
                override fun capture(region: PhysicalScreenRect, callback: (ScreenCaptureResult) -> Unit) {
                    captured += region
                    callback(ScreenCaptureResult.Success(OwnedScreenOcrFrame(screenRegion(region))))
                }
                override fun cancel() = Unit
                override fun close() = Unit
            },
            ocr = ScreenReadKoreanOcrEngine(),
            safeArea = { DisplaySafeArea(0f, 0f, 1080f, 2000f) },
        ).resolve(ScreenPoint(540f, 1000f)) { result = it }

        // Waits up to 60 s, sleeping 20 ms per turn and idling the main looper so the recognition
        // callback posted there can run.
        val deadline = System.currentTimeMillis() + 60_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(TouchReadResult.Success(ReadableText("안녕하세요")), result)
        // Only the first rectangle is captured: text found there with no cut edge ends the search
        // without widening.
        assertEquals(listOf(PhysicalScreenRect(220f, 850f, 860f, 1150f)), captured)
    }
}
