/*
 * Checks how recognized blocks become reading order. DocumentTextMerger folds near-duplicate
 * blocks from several recognition passes, and DocumentStructureAnalyzer drops repeated edge text,
 * page numbers and decoration, orders columns and voices tables. Coordinates are fractions of the
 * page from 0 to 1, given as left, top, right, bottom.
 */
package com.zenvabex.accessibility.document

import org.junit.Assert.assertEquals
import org.junit.Test

class DocumentTextStructureTest {
    private fun block(text: String, left: Float, top: Float, right: Float, bottom: Float, column: Int = 0) =
        RecognizedBlock(text, NormalizedRectangle(left, top, right, bottom), column)

    @Test
    fun nearDuplicatesFromSeveralPassesMergeIntoTheFirstAndComeOutInReadingOrder() {
        val base = listOf(block("둘째 줄", 0.1f, 0.5f, 0.9f, 0.6f), block("Hello World", 0.1f, 0.1f, 0.5f, 0.2f))
        val enlarged = listOf(block("hello  world", 0.12f, 0.12f, 0.6f, 0.22f), block("hallo", 0.1f, 0.8f, 0.3f, 0.9f))
        // hello  world differs from Hello World only in case and spacing, and the two overlap. The
        // first block's text is kept and its bounds grow to their union: 0.1 and 0.1 from the
        // first block, 0.6 and 0.22 from the second. hallo overlaps nothing, so it stays separate.
        val merged = DocumentTextMerger().merge(base, enlarged)
        assertEquals(listOf("Hello World", "둘째 줄", "hallo"), merged.map { it.text })
        assertEquals(NormalizedRectangle(0.1f, 0.1f, 0.6f, 0.22f), merged.first().bounds)
        // A later column reads after the whole first column.
        val columns = DocumentTextMerger().merge(listOf(block("B", 0.1f, 0.1f, 0.2f, 0.2f, 1), block("A", 0.5f, 0.9f, 0.6f, 0.95f)))
        assertEquals(listOf("A", "B"), columns.map { it.text })
    }

    @Test
    fun repeatedEdgeTextPageNumbersAndDecorationAreLeftOutOfTheSpokenPage() {
        // A lambda so each page gets its own header block at the same place near the top edge.
        val header = { block("회사 소식지", 0.1f, 0.01f, 0.9f, 0.05f) }
        val pages = DocumentStructureAnalyzer().analyzePages(
            listOf(
                listOf(header(), block("첫 쪽 본문입니다.", 0.1f, 0.3f, 0.9f, 0.4f), block("- 1 -", 0.4f, 0.95f, 0.6f, 0.99f)),
                listOf(header(), block("* * *", 0.1f, 0.3f, 0.9f, 0.35f), block("둘째 쪽 본문입니다.", 0.1f, 0.5f, 0.9f, 0.6f)),
            ),
        )
        // Only the body survives. The header repeats on both pages, - 1 - sits at the bottom edge
        // and * * * is decoration.
        assertEquals(listOf("첫 쪽 본문입니다."), pages[0].blocks.map { it.displayText })
        assertEquals(listOf("둘째 쪽 본문입니다."), pages[1].blocks.map { it.displayText })
        // Ids are numbered after filtering, so the only block left on page index 1 is block 0.
        assertEquals(listOf("page-1-block-0"), pages[1].blocks.map { it.id })
    }

    @Test
    fun twoColumnsReadDownTheLeftThenTheRightAndATableIsSpokenRowByRow() {
        val columns = DocumentStructureAnalyzer().analyze(
            listOf(
                block("오른쪽 위", 0.55f, 0.2f, 0.95f, 0.3f),
                block("왼쪽 위", 0.05f, 0.2f, 0.45f, 0.3f),
                block("오른쪽 아래", 0.55f, 0.5f, 0.95f, 0.6f),
                block("왼쪽 아래", 0.05f, 0.5f, 0.45f, 0.6f),
            ),
        )
        // The blocks were given mixed up. The left column spans 0.05 to 0.45 and the right 0.55 to
        // 0.95, and each column is read top to bottom.
        assertEquals(listOf("왼쪽 위", "왼쪽 아래", "오른쪽 위", "오른쪽 아래"), columns.blocks.map { it.displayText })
        // Two rows of two cells a small gap apart.
        val table = DocumentStructureAnalyzer().analyze(
            listOf("이름" to "김철수", "나이" to "72").flatMapIndexed { row, (name, value) ->
                val top = 0.3f + row * 0.1f
                // Rows start at 0.3 and 0.4, with the name cell ending at 0.45 and the value cell
                // starting at 0.5.
                listOf(block(name, 0.1f, top, 0.45f, top + 0.05f), block(value, 0.5f, top, 0.9f, top + 0.05f))
            },
        )
        // The first cell begins with the table's size, two rows by two columns. Each row's first
        // cell speaks name → value, the value cell speaks its own text, and the number 72 is read
        // out in words.
        assertEquals(
            listOf("이 행 이 열 표. 이름 → 김철수", "김철수", "나이 → 칠십이", "칠십이"),
            table.blocks.map { it.speechText },
        )
    }
}
