/*
 * The test draws Korean text into a bitmap under native graphics and runs OcrCoordinator with the
 * real Korean engine. It then polls the state until recognition leaves Processing, and checks both
 * the text and the size picked from the settings value.
 */
package com.zenvabex.accessibility.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LargeTextRecognitionTest {
    @Test
    fun frozenFrameTextIsRecognizedInKoreanAndShownAtTheSettingsSize() {
        // A 640×140 white bitmap with 64 px black anti-aliased text drawn on it.
        val bitmap = Bitmap.createBitmap(640, 140, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText("약 복용 안내", 30f, 95f, Paint().apply { textSize = 64f; color = Color.BLACK; isAntiAlias = true })
        }
        val coordinator = OcrCoordinator(
            frameSource = { generation, callback -> callback(generation, OwnedBitmapOcrInputFrame(generation, bitmap)) },
            engine = createKoreanOcrEngine(),
        )
        // The settings value 56 maps to OcrTextSize.Large, as the final check asserts.
        coordinator.updateDefaultTextSize(56)

        coordinator.startRecognition()
        assertEquals(OcrUiState.Processing, coordinator.state.value)
        // Waits up to 60 s, checking every 50 ms and idling the main looper so that posted
        // callbacks can run.
        val deadline = System.currentTimeMillis() + 60_000
        while (coordinator.state.value == OcrUiState.Processing && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val success = coordinator.state.value as OcrUiState.Success
        // Spaces are removed before the check, so a difference only in word spacing does not fail
        // it. The assertion message is the recognized text.
        assertTrue(success.text, success.text.replace(" ", "").contains("복용안내"))
        assertEquals(OcrTextSize.Large, success.textSize)
        coordinator.close()
    }
}
