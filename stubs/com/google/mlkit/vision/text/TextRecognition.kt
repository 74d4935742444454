// Stand-in for Google ML Kit's TextRecognition (com.google.mlkit:text-recognition-korean), which no
// package registry serves. Its recognizer hands the work on to Debian's tesseract (packages
// tesseract-ocr and tesseract-ocr-kor): the image's pixels are written as a PNG, tesseract reads it
// with `-l kor+eng --psm 6` and writes TSV, and the TSV's words come back grouped into blocks and
// lines by their block, paragraph and line numbers, with boxes in the bitmap's pixel coordinates.
// The work runs on a background thread; the returned Task delivers to its listeners on the main
// thread.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: KoreanTextRecognizerOptions): TextRecognizer =
        TesseractTextRecognizer(options.tesseractLanguages)
}

private class TesseractTextRecognizer(
    private val languages: String,
) : TextRecognizer {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tesseract-text-recognizer").apply { isDaemon = true }
    }

    override fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        worker.execute {
            try {
                source.setResult(recognize(image.bitmap))
            } catch (_: InterruptedException) {
                // Closed while tesseract ran: the work is dropped and the task never completes.
            } catch (exception: Exception) {
                source.setException(exception)
            }
        }
        return source.task
    }

    override fun close() {
        worker.shutdownNow()
    }

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("text-recognition", ".png")
        try {
            png.outputStream().use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw IOException("the bitmap could not be written as PNG")
                }
            }
            val process = ProcessBuilder(
                "tesseract", png.path, "stdout", "-l", languages, "--psm", "6", "tsv",
            ).start()
            try {
                val tsv = process.inputStream.bufferedReader().readText()
                val errors = process.errorStream.bufferedReader().readText()
                val exitCode = process.waitFor()
                if (exitCode != 0) throw IOException("tesseract exited with $exitCode: $errors")
                return parseTsv(tsv)
            } finally {
                process.destroy()
            }
        } finally {
            png.delete()
        }
    }

    /**
     * Columns: level, page_num, block_num, par_num, line_num, word_num, left, top, width, height,
     * conf, text. Level 5 rows are words; the other levels carry no text.
     */
    private fun parseTsv(tsv: String): Text {
        val blocks = LinkedHashMap<Int, LinkedHashMap<Pair<Int, Int>, MutableList<Word>>>()
        tsv.lineSequence().drop(1).forEach { row ->
            val columns = row.split('\t')
            if (columns.size < 12 || columns[0] != "5") return@forEach
            val word = columns[11].trim()
            if (word.isEmpty()) return@forEach
            val left = columns[6].toInt()
            val top = columns[7].toInt()
            blocks
                .getOrPut(columns[2].toInt()) { LinkedHashMap() }
                .getOrPut(columns[3].toInt() to columns[4].toInt()) { mutableListOf() }
                .add(Word(word, Rect(left, top, left + columns[8].toInt(), top + columns[9].toInt())))
        }
        val textBlocks = blocks.values.map { lines ->
            val textLines = lines.values.map { words ->
                Text.Line(
                    text = words.joinToString(" ") { it.text },
                    boundingBox = enclosing(words.map { it.box }),
                )
            }
            Text.TextBlock(
                text = textLines.joinToString("\n") { it.text },
                boundingBox = enclosing(textLines.mapNotNull { it.boundingBox }),
                lines = textLines,
            )
        }
        return Text(text = textBlocks.joinToString("\n") { it.text }, textBlocks = textBlocks)
    }

    private fun enclosing(boxes: List<Rect>): Rect = Rect(boxes.first()).apply { boxes.forEach { box -> union(box) } }

    private class Word(val text: String, val box: Rect)
}
