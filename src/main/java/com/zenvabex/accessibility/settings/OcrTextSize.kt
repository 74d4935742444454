/*
 * Maps each OCR text size choice to an sp value, from 40 to 56.
 */
package com.zenvabex.accessibility.settings

enum class OcrTextSize(val sp: Int) {
    LARGE(40),
    VERY_LARGE(48),
    MAXIMUM(56),
}
