package com.zenvabex.accessibility.document

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import java.io.IOException

/**
 * Turns a content URI into a PdfDocumentHandle and maps every load failure to a password or
 * corrupt-file error.
 */
internal class PdfDocumentSource(
    context: Context,
    private val resolver: ContentResolver = context.contentResolver,
) {
    /**
     * The application context is used so the process-wide loader holds no Activity.
     */
    init {
        initializePdfBox(context.applicationContext)
    }

    fun open(input: DocumentInput.Pdf): Result<PdfDocumentHandle> {
        return openInternal(Uri.parse(input.uri), input.reducedBudget)
    }

    fun open(uri: Uri): Result<PdfDocumentHandle> {
        return openInternal(uri, reducedBudget = false)
    }

    private fun openInternal(uri: Uri, reducedBudget: Boolean): Result<PdfDocumentHandle> {
        var document: PDDocument? = null
        return try {
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) {
                throw IOException("Content URI required")
            }
            // use closes the input stream once PDFBox has loaded the document.
            document = resolver.openInputStream(uri).use { input ->
                if (input == null) throw IOException("PDF content cannot be opened")
                PDDocument.load(input)
            } ?: return Result.failure(corruptFailure())
            // A document with zero pages is rejected, and the catch below closes it.
            if (document.numberOfPages <= 0) throw IOException("PDF contains no pages")
            val handle = PdfDocumentHandle(resolver, uri, document, reducedBudget)
            // The handle now owns the document; nothing is left to close on failure.
            document = null
            Result.success(handle)
        } catch (e: InvalidPasswordException) {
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
            closeQuietly(document)
            Result.failure(corruptFailure())
        }
    }

    private companion object {
        @Volatile
        private var pdfBoxInitialized = false

        /**
         * Double-checked on the volatile flag, so PDFBoxResourceLoader.init runs at most once per
         * process.
         */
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
