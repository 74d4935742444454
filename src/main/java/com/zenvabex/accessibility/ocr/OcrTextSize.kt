/*
 * Three reading sizes in sp, ordered by size, where larger and smaller move one entry and stop at
 * the ends.
 */
package com.zenvabex.accessibility.ocr

enum class OcrTextSize(
    val sp: Int,
) {
    Small(40),
    Default(48),
    Large(56),
    ;

    fun larger(): OcrTextSize = entries[(ordinal + 1).coerceAtMost(entries.lastIndex)]

    fun smaller(): OcrTextSize = entries[(ordinal - 1).coerceAtLeast(0)]
}
