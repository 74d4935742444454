/*
 * Counts the glyphs PDFBox extracts, as Unicode code points, while text is stripped. The count
 * keeps growing over every position this instance processes and can only be changed from inside
 * the class.
 */
package com.zenvabex.accessibility.document

import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.IOException

internal class CountingPdfTextStripper @Throws(IOException::class) constructor() : PDFTextStripper() {
    var glyphCount = 0
        private set

    override fun processTextPosition(text: TextPosition) {
        val unicode = text.unicode
        // Counting code points means a surrogate pair adds one, not two. A position with a null
        // unicode value throws here.
        glyphCount += unicode!!.codePointCount(0, unicode.length)
        super.processTextPosition(text)
    }
}
