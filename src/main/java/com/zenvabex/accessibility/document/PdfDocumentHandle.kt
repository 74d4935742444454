/*
 * Opens pages of an already loaded PDF one at a time and returns each page as embedded text or as
 * a rendered bitmap frame for OCR. page() runs under one lock: it checks the closed state and the
 * index range, serves cached text, and otherwise extracts the page's text with PDFBox and lets
 * choosePdfPageStrategy decide whether to use that text or render the page through a PdfRenderer
 * opened on first need. Failures come back as PdfDocumentReadException results rather than being
 * thrown. close() releases the cache, the renderer and the document once, after which page() only
 * fails.
 */
package com.zenvabex.accessibility.document

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import java.io.IOException

/**
 * The handle takes over the document and closes it in close(); reducedBudget halves the rendered
 * width and height.
 */
internal class PdfDocumentHandle(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val document: PDDocument,
    private val reducedBudget: Boolean = false,
) : AutoCloseable {
    /**
     * page() and close() hold this lock for their whole body, so extraction, rendering and closing
     * never overlap on pageCache, rendererOwner or document.
     */
    private val lock = Any()

    // Access-ordered, so the first entry is always the least recently used page.
    private val pageCache = LinkedHashMap<Int, PdfPageContent>(MAX_CACHED_PAGES, .75f, true)

    private var rendererOwner: RendererOwner? = null

    /**
     * Volatile so readers outside the lock see a finished close; only close() sets it, and it does
     * so inside the lock.
     */
    @Volatile
    var isClosed: Boolean = false
        private set

    /**
     * Read once when the handle is built; the bounds check in page() relies on it.
     */
    val pageCount: Int = document.numberOfPages

    fun page(index: Int): Result<PdfPageContent> = synchronized(lock) {
        if (isClosed) return Result.failure(IllegalStateException("PDF handle is closed"))
        // Valid indices run from 0 to pageCount - 1, so a 3-page PDF accepts 0, 1 and 2.
        if (index !in 0 until pageCount) {
            return Result.failure(IndexOutOfBoundsException("PDF page index is out of bounds"))
        }

        // Only text pages are ever cached, and a hit moves the entry to the most recently used
        // end.
        pageCache[index]?.let { return Result.success(it) }

        return try {
            val extracted = extractPageText(index)
            val content = when (choosePdfPageStrategy(extracted.text, extracted.glyphCount)) {
                PdfPageStrategy.EmbeddedText -> PdfPageContent.Text(extracted.text.trim())
                PdfPageStrategy.RenderForOcr -> renderPage(index)
            }
            // A rendered page is handed over: the caller closes its frame, so only text is cached.
            if (content is PdfPageContent.Text) cache(index, content)
            Result.success(content)
        } catch (e: InvalidPasswordException) {
            Result.failure(passwordFailure())
        } catch (e: SecurityException) {
            Result.failure(passwordFailure())
        } catch (e: IOException) {
            Result.failure(corruptFailure())
        } catch (e: IllegalArgumentException) {
            Result.failure(corruptFailure())
        } catch (e: OutOfMemoryError) {
            // Catching OutOfMemoryError turns an oversized page into a result that says the page
            // is too large, instead of an error that ends the call.
            Result.failure(
                PdfDocumentReadException(
                    DocumentReadError.OutOfMemory,
                    "PDF 페이지가 너무 커서 읽을 수 없습니다. 다른 파일로 다시 시도해 주세요.",
                ),
            )
        } catch (e: RuntimeException) {
            // SecurityException and IllegalArgumentException are caught above, so only the
            // remaining runtime failures reach this branch and are reported as an unreadable page
            // image.
            Result.failure(
                PdfDocumentReadException(
                    DocumentReadError.OcrUnavailable,
                    "이 PDF 페이지의 이미지를 읽을 수 없습니다. 다른 PDF로 저장한 뒤 다시 시도해 주세요.",
                ),
            )
        }
    }

    /**
     * A second call returns at once; resources are released in this order: cached pages, then the
     * renderer, then the document.
     */
    override fun close(): Unit = synchronized(lock) {
        if (isClosed) return
        isClosed = true
        pageCache.values.forEach(::closePageContent)
        pageCache.clear()
        rendererOwner?.also(::closeQuietly)
        rendererOwner = null
        closeQuietly(document)
    }

    private fun extractPageText(index: Int): ExtractedPdfText {
        val stripper = CountingPdfTextStripper().apply {
            // PDFBox counts pages from 1, so index 0 becomes page 1, and equal start and end pages
            // limit extraction to that single page.
            startPage = index + 1
            endPage = index + 1
            // Orders the extracted text by its position on the page rather than by content-stream
            // order.
            sortByPosition = true
        }
        return ExtractedPdfText(stripper.getText(document), stripper.glyphCount)
    }

    private fun renderPage(index: Int): PdfPageContent.BitmapPage {
        val page = renderer().openPage(index)
        var bitmap: Bitmap? = null
        try {
            // A 612 x 792 page with reducedBudget becomes 306 x 396; coerceAtLeast keeps a tiny
            // page from reaching 0 x 0.
            val scale = if (reducedBudget) 2 else 1
            val width = (page.width / scale).coerceAtLeast(1)
            val height = (page.height / scale).coerceAtLeast(1)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // PdfRenderer paints no background, so the page starts white as on paper.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            val frame = DocumentPageFrame(
                width = width,
                height = height,
                tiles = listOf(
                    DocumentImageTile(
                        bounds = ImageTile(0, 0, width, height),
                        bitmap = bitmap,
                    ),
                ),
            )
            // The frame owns the bitmap from here on, so it must not be recycled below.
            bitmap = null
            return PdfPageContent.BitmapPage(frame)
        } finally {
            // The bitmap is still set here only if rendering or building the frame threw. The page
            // is always closed because PdfRenderer allows one open page at a time.
            bitmap?.takeIf { !it.isRecycled }?.recycle()
            page.close()
        }
    }

    /**
     * Opens the renderer once and reuses it; the descriptor and renderer are stored together so
     * close() can release them.
     */
    private fun renderer(): PdfRenderer {
        rendererOwner?.let { return it.renderer }
        val descriptor = resolver.openFileDescriptor(uri, "r")
            ?: throw IOException("PDF file descriptor cannot be opened")
        try {
            val owner = RendererOwner(descriptor, PdfRenderer(descriptor))
            rendererOwner = owner
            return owner.renderer
        } catch (error: Throwable) {
            closeQuietly(descriptor)
            throw error
        }
    }

    /**
     * With two pages cached, adding a third removes and closes the first entry, which is the least
     * recently used.
     */
    private fun cache(index: Int, content: PdfPageContent) {
        pageCache[index] = content
        while (pageCache.size > MAX_CACHED_PAGES) {
            val eldest = pageCache.entries.first()
            pageCache.remove(eldest.key)
            closePageContent(eldest.value)
        }
    }

    private companion object {
        /**
         * At most two text pages stay cached.
         */
        const val MAX_CACHED_PAGES = 2
    }
}
