// Stand-in for Google ML Kit's KoreanTextRecognizerOptions (com.google.mlkit:text-recognition-korean),
// which no package registry serves. It selects the Korean script (with Latin beside it) for the
// text recognizer of this stand-in, which hands the work on to Tesseract's "kor" and "eng" models.
package com.google.mlkit.vision.text.korean

class KoreanTextRecognizerOptions private constructor() {
    internal val tesseractLanguages = "kor+eng"

    class Builder {
        fun build(): KoreanTextRecognizerOptions = KoreanTextRecognizerOptions()
    }
}
