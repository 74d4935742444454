/*
 * Combines recognized text blocks from several sources into one reading-ordered list. Blank blocks
 * are dropped. A candidate counts as a duplicate of an already kept block when their bounds have a
 * positive overlap ratio and their normalized texts score above the similarity threshold.
 * Similarity is one minus the Levenshtein distance divided by the longer normalized length.
 */
package com.zenvabex.accessibility.document

import java.text.Normalizer
import java.util.Locale

class DocumentTextMerger {
    fun merge(vararg sources: List<RecognizedBlock>): List<RecognizedBlock> {
        val merged = mutableListOf<RecognizedBlock>()
        // Sources are scanned in argument order, so the first block seen keeps its text and other
        // fields, and later duplicates can only widen its bounds.
        sources.asSequence().flatten().filter { it.text.isNotBlank() }.forEach { candidate ->
            val duplicateIndex =
                merged.indexOfFirst { current ->
                    current.bounds.overlapRatio(candidate.bounds) > 0f &&
                        normalizedTextSimilarity(current.text, candidate.text) > TEXT_SIMILARITY_THRESHOLD
                }

            if (duplicateIndex < 0) {
                merged += candidate
            } else {
                val current = merged[duplicateIndex]
                // Only the bounds change, to their union; the text of the earlier block is kept
                // even if the candidate's differs slightly.
                merged[duplicateIndex] =
                    current.copy(
                        bounds = current.bounds.union(candidate.bounds),
                    )
            }
        }
        // Text as the last key makes the order deterministic when two blocks share a column and
        // all four edges.
        return merged.sortedWith(READING_ORDER)
    }

    private fun normalizedTextSimilarity(
        first: String,
        second: String,
    ): Float {
        val normalizedFirst = normalizeText(first)
        val normalizedSecond = normalizeText(second)
        // An empty normalized string scores 0, so it can never count as a duplicate.
        if (normalizedFirst.isEmpty() || normalizedSecond.isEmpty()) return 0f
        if (normalizedFirst == normalizedSecond) return 1f
        val distance = editDistance(normalizedFirst, normalizedSecond)
        val longest = maxOf(normalizedFirst.length, normalizedSecond.length)
        // For example, "hello" and "hallo" give distance 1 over length 5, so 0.8. Ten-character
        // strings differing by one character give exactly 0.9, which still does not pass the
        // strict comparison.
        return 1f - distance.toFloat() / longest
    }

    private fun normalizeText(text: String): String =
        Normalizer
            .normalize(text, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .filterNot(Char::isWhitespace)

    // Levenshtein distance using two rolling rows.
    private fun editDistance(
        first: String,
        second: String,
    ): Int {
        // The starting row is the cost of building each prefix of second from nothing. If first is
        // empty, the result is second.length.
        var previous = IntArray(second.length + 1) { it }
        for (i in first.indices) {
            val current = IntArray(second.length + 1)
            current[0] = i + 1
            for (j in second.indices) {
                val substitutionCost = if (first[i] == second[j]) 0 else 1
                current[j + 1] =
                    minOf(
                        previous[j + 1] + 1,
                        current[j] + 1,
                        previous[j] + substitutionCost,
                    )
            }
            previous = current
        }
        return previous[second.length]
    }

    private companion object {
        const val TEXT_SIMILARITY_THRESHOLD = 0.9f
        val READING_ORDER =
            compareBy<RecognizedBlock>(
                RecognizedBlock::columnIndex,
                { it.bounds.top },
                { it.bounds.left },
                { it.bounds.bottom },
                { it.bounds.right },
                RecognizedBlock::text,
            )
    }
}
