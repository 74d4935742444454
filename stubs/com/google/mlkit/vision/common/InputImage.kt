// Stand-in for Google ML Kit's InputImage (com.google.mlkit:text-recognition-korean), which no
// package registry serves. It keeps an upright copy of the bitmap's pixels, taken when the image is
// made, for the text recognizer of this stand-in, which hands them on to Tesseract.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(
    internal val bitmap: Bitmap,
) {
    companion object {
        /**
         * [rotationDegrees] is the clockwise turn that makes the image upright. The pixels are
         * copied here, so the caller may close or recycle [bitmap] once this returns.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val upright = if (rotationDegrees % 360 == 0) {
                bitmap.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    Matrix().apply { postRotate(rotationDegrees.toFloat()) },
                    true,
                )
            }
            return InputImage(upright)
        }
    }
}
