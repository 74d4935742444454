package com.zenvabex.accessibility.document

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong

/**
 * Turns an image, a PDF or a camera capture into a ReadableDocument on its own worker thread.
 * PDF pages with a text layer are read from it; other pages and images go through the adaptive
 * OCR, then the structure analyzer and the sentence normalizer. One run reads its pages in order
 * and delivers once; cancelling it releases every frame and handle it still holds.
 */
internal class LocalDocumentPipeline(
	private val images: PipelineImageSource,
	private val pdf: PipelinePdfSource,
	private val cameraHandoff: CameraFrameHandoff,
	private val standardOcr: PipelineAdaptiveOcr,
	private val reducedOcr: PipelineAdaptiveOcr,
	private val analyzer: DocumentStructureAnalyzer = DocumentStructureAnalyzer(),
	private val normalizer: KoreanSpeechNormalizer = KoreanSpeechNormalizer(),
) : DocumentPipeline, AutoCloseable {
	private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
		Thread(runnable, "DocumentPipeline").apply { isDaemon = true }
	}
	private val generations = AtomicLong(0L)

	@Volatile
	private var closed = false

	override fun process(
		input: DocumentInput,
		callback: (DocumentProcessResult) -> Unit,
	): CancellableDocumentJob {
		val run = PipelineRun(generations.incrementAndGet(), callback)
		run.submit {
			when (input) {
				is DocumentInput.Image -> run.readFrame(
					opened = images.open(input.uri),
					id = input.uri,
					title = IMAGE_TITLE,
					ocr = if (input.reducedBudget) reducedOcr else standardOcr,
				)
				is DocumentInput.Camera -> run.readFrame(
					opened = cameraHandoff.claim(input.captureId),
					id = input.captureId,
					title = CAMERA_TITLE,
					ocr = standardOcr,
				)
				is DocumentInput.Pdf -> run.readPdf(input)
			}
		}
		return run
	}

	/**
	 * Runs already handed to the worker find the pipeline closed and deliver nothing.
	 */
	override fun close() {
		closed = true
		executor.shutdownNow()
	}

	private fun document(id: String, title: String, pages: List<DocumentPage>): ReadableDocument =
		ReadableDocument(
			id = id,
			title = title,
			pages = pages,
			sentences = pages.flatMap(normalizer::sentences),
		)

	/**
	 * A text-layer page becomes one block; its sentences are split from it like any other page.
	 */
	private fun textPage(index: Int, text: String): DocumentPage = DocumentPage(
		index = index,
		blocks = listOf(
			DocumentBlock(
				id = "page-$index-block-0",
				displayText = text,
				speechText = normalizer.normalize(text).speechText,
			),
		),
	)

	private inner class PipelineRun(
		private val generation: Long,
		private val callback: (DocumentProcessResult) -> Unit,
	) : CancellableDocumentJob {
		private val lock = Any()
		private val held = mutableListOf<AutoCloseable>()
		private var ocrJob: CancellableDocumentJob? = null
		private var cancelled = false
		private var delivered = false

		fun isCurrent(requested: Long): Boolean =
			requested == generation && !closed && synchronized(lock) { !cancelled && !delivered }

		/**
		 * Work runs on the worker; a throw there, OutOfMemoryError included, ends the run as its
		 * mapped error.
		 */
		fun submit(block: () -> Unit) {
			try {
				executor.execute {
					if (!isCurrent(generation)) return@execute
					try {
						block()
					} catch (error: Throwable) {
						fail(error.toDocumentReadError())
					}
				}
			} catch (_: RejectedExecutionException) {
				cancel()
			}
		}

		fun readFrame(
			opened: Result<PipelinePageFrame>,
			id: String,
			title: String,
			ocr: PipelineAdaptiveOcr,
		) {
			val frame = opened.getOrElse { return fail(it.toDocumentReadError()) }
			if (!hold(frame)) return
			recognize(frame, ocr) { result ->
				release(frame)
				val document = document(id, title, listOf(analyzer.analyze(result.blocks)))
				deliver(
					when {
						document.sentences.isEmpty() -> DocumentProcessResult.Failed(DocumentReadError.NoText)
						// What was found stays readable beside the offer to recognize again.
						result.isPartial -> DocumentProcessResult.Failed(DocumentReadError.NoText, document)
						else -> DocumentProcessResult.Ready(document)
					},
				)
			}
		}

		fun readPdf(input: DocumentInput.Pdf) {
			val opened = if (input.reducedBudget) pdf.openReduced(input.uri) else pdf.open(input.uri)
			val handle = opened.getOrElse { return fail(it.toDocumentReadError()) }
			if (!hold(handle)) return
			val ocr = if (input.reducedBudget) reducedOcr else standardOcr
			readPdfPages(handle, input.uri, ocr, firstIndex = 0, pages = mutableListOf(), isPartial = false)
		}

		/**
		 * Text pages are read in a loop; an image page continues the loop from its OCR callback.
		 * A page that fails ends the run with its error and the pages read before it.
		 */
		private fun readPdfPages(
			handle: PipelinePdfHandle,
			id: String,
			ocr: PipelineAdaptiveOcr,
			firstIndex: Int,
			pages: MutableList<DocumentPage>,
			isPartial: Boolean,
		) {
			for (index in firstIndex until handle.pageCount) {
				val page = handle.page(index).getOrElse { error ->
					val partial = document(id, PDF_TITLE, pages).takeIf { it.sentences.isNotEmpty() }
					return deliver(DocumentProcessResult.Failed(error.toDocumentReadError(), partial))
				}
				when (page) {
					is PipelinePdfPage.Text -> pages += textPage(index, page.text)
					is PipelinePdfPage.Image -> {
						if (!hold(page.frame)) return
						recognize(page.frame, ocr) { result ->
							release(page.frame)
							pages += analyzer.analyze(result.blocks, pageIndex = index)
							readPdfPages(handle, id, ocr, index + 1, pages, isPartial || result.isPartial)
						}
						return
					}
				}
			}
			val document = document(id, PDF_TITLE, pages)
			deliver(
				if (document.sentences.isEmpty()) {
					DocumentProcessResult.Failed(DocumentReadError.NoText)
				} else {
					DocumentProcessResult.Ready(document, isPartial)
				},
			)
		}

		/**
		 * The OCR calls back on its own thread; its result and failure are handed back to the
		 * worker.
		 */
		private fun recognize(
			frame: PipelinePageFrame,
			ocr: PipelineAdaptiveOcr,
			onResult: (AdaptiveOcrResult) -> Unit,
		) {
			val job = ocr.recognizeWithFailure(
				frame = frame.frame,
				generation = generation,
				isCurrent = ::isCurrent,
				onFailure = { error -> submit { fail(error.toDocumentReadError()) } },
				callback = { result -> submit { onResult(result) } },
			)
			val keep = synchronized(lock) {
				(!cancelled && !delivered).also { if (it) ocrJob = job }
			}
			if (!keep) cancelSafely(job)
		}

		private fun hold(resource: AutoCloseable): Boolean {
			val accepted = synchronized(lock) {
				(!cancelled && !delivered).also { if (it) held += resource }
			}
			if (!accepted) resource.closeSafely()
			return accepted
		}

		private fun release(resource: AutoCloseable) {
			synchronized(lock) { held.remove(resource) }
			resource.closeSafely()
		}

		private fun fail(error: DocumentReadError) {
			deliver(DocumentProcessResult.Failed(error))
		}

		private fun deliver(result: DocumentProcessResult) {
			val resources = synchronized(lock) {
				if (cancelled || delivered) return
				delivered = true
				ocrJob = null
				held.toList().also { held.clear() }
			}
			resources.asReversed().forEach { it.closeSafely() }
			if (!closed) callback(result)
		}

		override fun cancel() {
			val (job, resources) = synchronized(lock) {
				if (cancelled || delivered) return
				cancelled = true
				(ocrJob to held.toList()).also {
					ocrJob = null
					held.clear()
				}
			}
			cancelSafely(job)
			resources.asReversed().forEach { it.closeSafely() }
		}
	}

	private companion object {
		const val IMAGE_TITLE = "사진 문서"
		const val CAMERA_TITLE = "촬영한 문서"
		const val PDF_TITLE = "PDF 문서"
	}
}

/**
 * Unmapped failures are reported as OcrUnavailable.
 */
private fun Throwable.toDocumentReadError(): DocumentReadError = when (this) {
	is ImageDocumentReadException -> error
	is PdfDocumentReadException -> error
	is OutOfMemoryError -> DocumentReadError.OutOfMemory
	else -> DocumentReadError.OcrUnavailable
}

/**
 * runCatching swallows any Throwable from cancel.
 */
internal fun cancelSafely(job: CancellableDocumentJob?) {
	runCatching { job?.cancel() }
}

private fun AutoCloseable.closeSafely() {
	runCatching { close() }
}
