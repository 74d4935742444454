/*
 * Builds inputs for the document pipeline tests: PDF bytes with a real text layer made with
 * PDFBox, and bitmaps of drawn text, plus a PNG encoder for those bitmaps.
 */
package com.zenvabex.accessibility.document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.ByteArrayOutputStream

/** A PDF with one line of text-layer text on each page, locked with [password] when given. */
internal fun pdfWithText(context: Context, vararg pages: String, password: String? = null): ByteArray {
    // PDFBox on Android needs its resource loader initialised with a context before fonts are
    // used.
    PDFBoxResourceLoader.init(context)
    return ByteArrayOutputStream().also { output ->
        PDDocument().use { document ->
            pages.forEach { text ->
                val page = PDPage().also(document::addPage)
                PDPageContentStream(document, page).use { content ->
                    content.beginText()
                    content.setFont(PDType1Font.HELVETICA, 14f)
                    content.newLineAtOffset(72f, 700f)
                    content.showText(text)
                    content.endText()
                }
            }
            // The given password becomes the user password, with a fixed owner password and
            // default permissions. Encryption is applied when the document is saved on the next
            // line.
            password?.let { document.protect(StandardProtectionPolicy("owner", it, AccessPermission())) }
            document.save(output)
        }
    }.toByteArray()
}

/** Black lines on white, drawn by the host's native graphics; blank when no line is given. */
internal fun textBitmap(vararg lines: String): Bitmap {
    // 900 pixels wide, with 70 rows per line plus 60. Two lines give 900 by 200, and no lines give
    // a blank 900 by 60.
    val bitmap = Bitmap.createBitmap(900, 60 + lines.size * 70, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
    val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }
    // Baselines fall at 70, 140 and so on, so each line's text sits at the bottom of its own
    // 70-pixel band.
    lines.forEachIndexed { index, line -> canvas.drawText(line, 20f, 70f + index * 70f, paint) }
    return bitmap
}

/**
 * Quality 100 has no effect here, because Android ignores the quality argument for lossless PNG.
 */
internal fun Bitmap.png(): ByteArray =
    ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
