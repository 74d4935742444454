/*
 * Holds text pulled from a PDF together with a glyph count.
 */
package com.zenvabex.accessibility.document

internal data class ExtractedPdfText(
    val text: String,
    val glyphCount: Int,
)
