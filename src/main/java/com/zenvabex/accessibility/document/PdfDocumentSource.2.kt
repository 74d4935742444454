package com.zenvabex.accessibility.document

import kotlin.text.isBlank

internal fun choosePdfPageStrategy(text: String, glyphCount: Int): PdfPageStrategy =
    if (glyphCount <= 0 || text.isBlank()) {
        PdfPageStrategy.RenderForOcr
    } else {
        val visibleGlyphs = text.count { character ->
            !character.isWhitespace() &&
                !character.isISOControl() &&
                character != '\uFFFD' &&
                Character.getType(character) != Character.PRIVATE_USE.toInt()
        }
        // Visible glyphs must be at least 80% of non-whitespace characters, compared in integers:
        // 8 of 10 gives 40 >= 40 and passes, 7 of 10 gives 35 < 40 and fails.
        val readablePage = visibleGlyphs * 5 >= text.count { !it.isWhitespace() } * 4
        // A page of only symbols or punctuation still goes to OCR.
        if (readablePage && text.any { it.isLetterOrDigit() }) {
            PdfPageStrategy.EmbeddedText
        } else {
            PdfPageStrategy.RenderForOcr
        }
    }

private fun passwordFailure(): PdfDocumentReadException =
    PdfDocumentReadException(
        DocumentReadError.PasswordRequired,
        "암호로 보호된 PDF입니다. 암호 보호를 해제한 뒤 다시 시도해 주세요."
    )

private fun corruptFailure(): PdfDocumentReadException =
    PdfDocumentReadException(
        DocumentReadError.CorruptPdf,
        "PDF를 열 수 없습니다. 파일을 다시 저장한 뒤 시도해 주세요."
    )

private fun closePageContent(content: PdfPageContent) {
    if (content is PdfPageContent.BitmapPage) {
        content.frame.close()
    }
}

private fun AutoCloseable?.closeQuietly() {
    try {
        this?.close()
    } catch (_: Exception) {
        // Errors while closing are ignored.
    }
}
