/*
 * Loads a PDF from a content URI with PDFBox and wraps it in a PdfDocumentHandle. The file also
 * holds shared helpers that choose each page's strategy, build the read errors and close
 * resources. Creating a source sets up PDFBox resources once per process, before any load.
 * openInternal turns password, I/O, argument and other runtime failures into
 * PdfDocumentReadException results, and it closes a partly loaded document on every failure path.
 */
package com.zenvabex.accessibility.document

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import java.io.IOException
import kotlin.text.isBlank

internal class PdfDocumentSource(
    context: Context,
    private val resolver: ContentResolver = context.contentResolver,
) {
    init {
        initializePdfBox(context.applicationContext)
    }

    fun open(input: DocumentInput.Pdf): Result<PdfDocumentHandle> {
        // The URI string is parsed here, and reducedBudget is passed through to the handle.
        return openInternal(Uri.parse(input.uri), input.reducedBudget)
    }

    fun open(uri: Uri): Result<PdfDocumentHandle> {
        // Pages opened this way always render at full size.
        return openInternal(uri, reducedBudget = false)
    }

    private fun openInternal(uri: Uri, reducedBudget: Boolean): Result<PdfDocumentHandle> {
        var document: PDDocument? = null
        return try {
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
                throw IOException("Content URI required")
            }
            // use closes the input stream as soon as load returns or throws.
            document = resolver.openInputStream(uri).use { input ->
                if (input == null) throw IOException("PDF content cannot be opened")
                PDDocument.load(input)
            } ?: return Result.failure(corruptFailure())
            // An empty document is rejected, so every handle has at least page 0.
            if (document.numberOfPages <= 0) throw IOException("PDF contains no pages")
            val handle = PdfDocumentHandle(resolver, uri, document, reducedBudget)
            // The handle now owns the document; nothing is left to close on failure.
            document = null
            Result.success(handle)
        } catch (e: InvalidPasswordException) {
            // document is still null if load itself failed, and closeQuietly does nothing with
            // null.
            closeQuietly(document)
            Result.failure(passwordFailure())
        } catch (e: SecurityException) {
            closeQuietly(document)
            Result.failure(passwordFailure())
        } catch (e: IOException) {
            closeQuietly(document)
            Result.failure(corruptFailure())
        } catch (e: IllegalArgumentException) {
            closeQuietly(document)
            Result.failure(corruptFailure())
        } catch (e: RuntimeException) {
            // Any other runtime failure while opening counts as corrupt, whereas page() reports
            // such failures as OcrUnavailable.
            closeQuietly(document)
            Result.failure(corruptFailure())
        }
    }

    private companion object {
        /**
         * Double-checked locking: the volatile flag lets later constructions skip the lock once
         * PDFBox is set up.
         */
        @Volatile
        private var pdfBoxInitialized = false

        fun initializePdfBox(context: Context) {
            if (pdfBoxInitialized) return
            synchronized(PdfDocumentSource::class.java) {
                if (!pdfBoxInitialized) {
                    PDFBoxResourceLoader.init(context)
                    pdfBoxInitialized = true
                }
            }
        }
    }
}

/**
 * Blank text or zero counted glyphs go straight to OCR. Otherwise the text must be mostly visible
 * characters and contain a letter or digit.
 */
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
        // At least 80% of the non-whitespace characters must be visible: 10 of them with 3 U+FFFD
        // give 7 * 5 = 35 < 40, so the page is rendered.
        val readablePage = visibleGlyphs * 5 >= text.count { !it.isWhitespace() } * 4
        // Text such as "...---" passes the ratio but has no letter or digit, so it is still
        // rendered.
        if (readablePage && text.any { it.isLetterOrDigit() }) {
            PdfPageStrategy.EmbeddedText
        } else {
            PdfPageStrategy.RenderForOcr
        }
    }

internal fun passwordFailure(): PdfDocumentReadException =
    PdfDocumentReadException(
        DocumentReadError.PasswordRequired,
        "암호로 보호된 PDF입니다. 암호 보호를 해제한 뒤 다시 시도해 주세요."
    )

internal fun corruptFailure(): PdfDocumentReadException =
    PdfDocumentReadException(
        DocumentReadError.CorruptPdf,
        "PDF를 열 수 없습니다. 파일을 다시 저장한 뒤 시도해 주세요."
    )

/**
 * Only bitmap pages hold resources to release; text pages need no cleanup.
 */
internal fun closePageContent(content: PdfPageContent) {
    if (content is PdfPageContent.BitmapPage) {
        content.frame.close()
    }
}

/**
 * Null is ignored, and exceptions are swallowed so cleanup can continue; Errors still propagate.
 */
internal fun closeQuietly(resource: AutoCloseable?) {
    try {
        resource?.close()
    } catch (_: Exception) {
        // Errors while closing are ignored.
    }
}
