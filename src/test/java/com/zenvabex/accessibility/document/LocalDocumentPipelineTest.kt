/*
 * Tests LocalDocumentPipeline under Robolectric with native graphics. Most tests use fake image
 * and PDF sources and fake OCR engines whose requests wait in queues until the test thread answers
 * them by hand. Together they check that text-layer and recognized PDF pages are joined, that
 * failures keep partial results, that cancelling works, and that every frame and PDF handle is
 * closed. Two tests use real parts: the pipeline built by createLocalDocumentPipeline reading a
 * handed-over camera bitmap, and ImageDocumentSource decoding a JPEG with an EXIF orientation.
 * Results reach the callback asynchronously, so they go into blocking queues that are polled with
 * timeouts.
 */
package com.zenvabex.accessibility.document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalDocumentPipelineTest {
    /**
     * Records whether the pipeline released it.
     */
    private class FakeFrame : PipelinePageFrame {
        override val frame = DocumentPageFrame(100, 100, emptyList())
        var closed = false
        override fun close() {
            closed = true
        }
    }

    /**
     * One pending recognition. answer replies with one block per text, stacked in bands 0.2 apart
     * down the page, and cancelled records whether the returned job was cancelled.
     */
    private class OcrRequest(val frame: DocumentPageFrame, val callback: (AdaptiveOcrResult) -> Unit) {
        var cancelled = false
        fun answer(isPartial: Boolean, vararg texts: String) = callback(
            AdaptiveOcrResult(
                blocks = texts.mapIndexed { index, text ->
                    RecognizedBlock(text, NormalizedRectangle(0.1f, 0.2f + index * 0.2f, 0.9f, 0.3f + index * 0.2f))
                },
                completeness = OcrCompleteness(0f, false, false, false),
                isPartial = isPartial,
                attempts = listOf(OcrAttempt.Base),
            ),
        )
    }

    private val standardRequests = LinkedBlockingQueue<OcrRequest>()
    private val reducedRequests = LinkedBlockingQueue<OcrRequest>()
    private val results = LinkedBlockingQueue<DocumentProcessResult>()
    private val opened = mutableListOf<String>()
    /**
     * The pages the fake handle serves by index. A failure entry makes reading that page fail.
     */
    private var pdfPages: List<Result<PipelinePdfPage>> = emptyList()
    private var handleClosed = false
    private var image: Result<PipelinePageFrame> = Result.success(FakeFrame())

    /**
     * Each recognition call queues a request and returns a job whose cancel marks that request.
     */
    private fun ocr(requests: LinkedBlockingQueue<OcrRequest>) = PipelineAdaptiveOcr { frame, _, _, callback ->
        val request = OcrRequest(frame, callback)
        requests += request
        CancellableDocumentJob { request.cancelled = true }
    }

    private val handle = object : PipelinePdfHandle {
        override val pageCount get() = pdfPages.size
        override fun page(index: Int) = pdfPages[index]
        override fun close() {
            handleClosed = true
        }
    }

    /**
     * Standard and reduced paths get separate OCR queues. The PDF source notes in opened which
     * open call was used.
     */
    private val pipeline = LocalDocumentPipeline(
        images = object : PipelineImageSource {
            override fun open(uri: String) = image
        },
        pdf = object : PipelinePdfSource {
            override fun open(uri: String) = Result.success<PipelinePdfHandle>(handle).also { opened += "open" }
            override fun openReduced(uri: String) = Result.success<PipelinePdfHandle>(handle).also { opened += "reduced" }
        },
        cameraHandoff = InMemoryCameraFrameHandoff(),
        standardOcr = ocr(standardRequests),
        reducedOcr = ocr(reducedRequests),
    )

    /**
     * Returns the pipeline's job, which the cancellation test keeps.
     */
    private fun process(input: DocumentInput) = pipeline.process(input) { results += it }

    /**
     * Fails the test with a message when nothing arrives within 5 seconds, instead of hanging.
     */
    private fun nextResult() = checkNotNull(results.poll(5, TimeUnit.SECONDS)) { "no result" }

    private fun nextRequest(requests: LinkedBlockingQueue<OcrRequest>) =
        checkNotNull(requests.poll(5, TimeUnit.SECONDS)) { "no recognition asked" }

    @Test
    fun textLayerAndRecognizedPdfPagesBecomeOneDocumentAndEveryFrameIsReleased() {
        val rendered = FakeFrame()
        // Page 0 has a text layer and needs no recognition. Page 1 is a rendered image and goes to
        // the standard OCR.
        pdfPages = listOf(Result.success(PipelinePdfPage.Text("First page.")), Result.success(PipelinePdfPage.Image(rendered)))
        process(DocumentInput.Pdf("content://docs/a.pdf"))
        nextRequest(standardRequests).answer(isPartial = true, "Second page.")
        // A partial answer still gives Ready, marked partial, with pages and sentences numbered in
        // page order.
        val ready = nextResult() as DocumentProcessResult.Ready
        assertTrue(ready.isPartial)
        assertEquals(listOf(0, 1), ready.document.pages.map { it.index })
        assertEquals(listOf("First page." to 0, "Second page." to 1), ready.document.sentences.map { it.displayText to it.pageIndex })
        assertTrue(rendered.closed && handleClosed)
    }

    @Test
    fun aPageThatFailsEndsTheRunWithItsErrorAndThePagesReadBefore() {
        pdfPages = listOf(
            Result.success(PipelinePdfPage.Text("Kept.")),
            Result.success(PipelinePdfPage.Image(FakeFrame())),
            Result.failure(PdfDocumentReadException(DocumentReadError.OutOfMemory, "too big")),
        )
        // withReducedBudget sends the run through openReduced and the reduced OCR. Page 1 is
        // answered with no text and page 2 fails, so the error comes back with only Kept.
        process(DocumentInput.Pdf("content://docs/a.pdf").withReducedBudget())
        nextRequest(reducedRequests).answer(isPartial = false)
        val failed = nextResult() as DocumentProcessResult.Failed
        assertEquals(DocumentReadError.OutOfMemory, failed.error)
        assertEquals(listOf("Kept."), failed.partial!!.sentences.map { it.displayText })
        assertEquals(listOf("reduced"), opened)
        assertTrue(standardRequests.isEmpty() && handleClosed)
    }

    @Test
    fun anImageReadOnlyInPartOrNotAtAllIsReportedAsNoText() {
        process(DocumentInput.Image("content://images/1"))
        nextRequest(standardRequests).answer(isPartial = true, "Half a page")
        // A partial read of an image counts as NoText, but its text is still returned as the
        // partial document.
        val partial = nextResult() as DocumentProcessResult.Failed
        assertEquals(DocumentReadError.NoText, partial.error)
        assertEquals("Half a page", partial.partial!!.sentences.single().displayText)

        // Replaces the frame used by the earlier run before the next one starts.
        image = Result.success(FakeFrame())
        process(DocumentInput.Image("content://images/2"))
        nextRequest(standardRequests).answer(isPartial = true)
        // A partial answer with no blocks gives NoText with no partial document.
        assertEquals(DocumentProcessResult.Failed(DocumentReadError.NoText), nextResult())

        image = Result.failure(ImageDocumentReadException(DocumentReadError.InvalidImage))
        process(DocumentInput.Image("content://images/3"))
        assertEquals(DocumentProcessResult.Failed(DocumentReadError.InvalidImage), nextResult())
    }

    @Test
    fun cancellingWhileRecognizingReleasesTheFrameAndDeliversNothing() {
        val frame = FakeFrame()
        image = Result.success(frame)
        val job = process(DocumentInput.Image("content://images/1"))
        val request = nextRequest(standardRequests)
        // Cancelled after recognition has started. The late answer must produce no result within
        // the 300 ms wait, and the frame must still be released.
        job.cancel()
        request.answer(isPartial = false, "Too late.")
        assertNull(results.poll(300, TimeUnit.MILLISECONDS))
        assertTrue(request.cancelled && frame.closed)
    }

    @Test
    fun aCameraShotHandedOverIsRecognizedOnceByTheAppsOwnPipeline() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val handoff = InMemoryCameraFrameHandoff()
        // Real pipeline built over the app context, reading from the same handoff the shot is
        // offered to.
        val appPipeline = createLocalDocumentPipeline(context, handoff)
        handoff.offer("shot", textBitmap("READING GLASSES HELP.", "CALL 1234 TODAY."))
        appPipeline.process(DocumentInput.Camera("shot")) { results += it }
        // The lines don't reach the frame's edges, so the text may come back as a partial read.
        val read = when (val result = awaitOnMainLooper()) {
            is DocumentProcessResult.Ready -> result.document
            is DocumentProcessResult.Failed -> checkNotNull(result.partial) { result.error.name }
        }
        assertTrue(read.displayText, read.displayText.contains("GLASSES"))
        // The first run took the shot, so a second run with the same key fails with
        // OcrUnavailable.
        appPipeline.process(DocumentInput.Camera("shot")) { results += it }
        assertEquals(DocumentProcessResult.Failed(DocumentReadError.OcrUnavailable), awaitOnMainLooper())
    }

    /** ML Kit's listeners run on the main looper, which the test thread runs here. */
    private fun awaitOnMainLooper(): DocumentProcessResult {
        // Runs the pending main-looper tasks, then waits up to 50 ms for a result, and repeats for
        // up to a minute.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            results.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        error("no result")
    }

    @Test
    fun anImageIsTurnedByItsExifOrientationSampledToItsPixelBudgetAndTiled() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // 400 by 200, white with a black 200 by 100 block in the top-left quarter.
        val source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        Canvas(source).apply {
            drawColor(Color.WHITE)
            drawRect(0f, 0f, 200f, 100f, Paint().apply { color = Color.BLACK })
        }
        val jpeg = ByteArrayOutputStream().also { source.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        val uri = Uri.parse("content://images/turned.jpg")
        // The supplier builds a new stream each time the URI is opened.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { withExifOrientation(jpeg, 6).inputStream() }
        // 400 by 200 is 80,000 pixels. The 20,000 budget gives 200 by 100, which orientation 6
        // turns to 100 by 200. With the 120 and 20 policy that yields two tiles 120 rows high that
        // share 20 rows.
        val frame = ImageDocumentSource(context.contentResolver, maxPixels = 20_000, policy = ImageDecodePolicy(120, 20))
            .open(uri).getOrThrow()
        assertEquals(100 to 200, frame.width to frame.height)
        assertEquals(listOf(ImageTile(0, 0, 100, 120), ImageTile(0, 100, 100, 200)), frame.tiles.map { it.bounds })
        // Turned a quarter clockwise, the dark top-left corner lands at the top right.
        assertTrue(Color.red(frame.tiles[0].bitmap.getPixel(90, 20)) < 64)
        // The left side of the first tile stays white.
        assertTrue(Color.red(frame.tiles[0].bitmap.getPixel(10, 20)) > 192)
    }

    /** Puts an EXIF block holding only the orientation right after the JPEG's start marker. */
    private fun withExifOrientation(jpeg: ByteArray, orientation: Int): ByteArray {
        val tiff = byteArrayOf(
            0x4D, 0x4D, 0x00, 0x2A, 0x00, 0x00, 0x00, 0x08, 0x00, 0x01,
            0x01, 0x12, 0x00, 0x03, 0x00, 0x00, 0x00, 0x01, 0x00, orientation.toByte(), 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
        )
        // The segment's length field counts its own two bytes plus the payload, so it is the
        // payload size plus 2, written high byte first.
        val app1 = "Exif\u0000\u0000".toByteArray() + tiff
        val length = app1.size + 2
        // Keeps the two-byte start marker, inserts the new APP1 segment, then appends the rest of
        // the JPEG unchanged.
        return jpeg.copyOfRange(0, 2) + byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()) +
            app1 + jpeg.copyOfRange(2, jpeg.size)
    }
}
