// Stand-in for Google ML Kit's TextRecognizer (com.google.mlkit:text-recognition-korean), which no
// package registry serves. TextRecognition.getClient gives the one implementation, which hands the
// work on to Debian's tesseract.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface TextRecognizer : Closeable {
    /** Recognizes off the main thread; the task's listeners run on the main thread. */
    fun process(image: InputImage): Task<Text>

    /** Drops the work not yet done; a later process call throws. */
    override fun close()
}
