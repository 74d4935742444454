/*
 * Turns recognized text blocks into a DocumentPage, with block bounds measured against a page
 * whose bottom edge is at 1. A page goes through analyzePage in this order: blank blocks are
 * dropped, the rest are classified, header/footer and decoration blocks are removed unless
 * includeAllText is set, and the remainder is read either as a compact table or in column order.
 * Each block's text then goes through the normalizer to get its speech text. analyzePages first
 * collects edge text that repeats across pages and passes that one set to every page. The only
 * state the class holds is the normalizer.
 */
package com.zenvabex.accessibility.document

import kotlin.math.abs

/**
 * Separates document content from surface noise and emits blocks in sensible
 * reading order.
 */
class DocumentStructureAnalyzer(
    private val normalizer: KoreanSpeechNormalizer = KoreanSpeechNormalizer(),
) {
    /**
     * Single-page entry point with no cross-page context, so only the page-marker pattern can mark
     * a block as header/footer here.
     */
    fun analyze(
        blocks: List<RecognizedBlock>,
        pageIndex: Int = 0,
        includeAllText: Boolean = false,
    ): DocumentPage = analyzePage(blocks, pageIndex, includeAllText, emptySet())

    fun analyzePages(
        pages: List<List<RecognizedBlock>>,
        firstPageIndex: Int = 0,
        includeAllText: Boolean = false,
    ): List<DocumentPage> {
        // Keys are trimmed texts of edge blocks that appear on at least two different pages;
        // "Report" at the top of pages 0 and 2 qualifies, but the same text twice on page 0 alone
        // gives one distinct offset and does not.
        val repeatedEdgeText = pages
            .flatMapIndexed { pageOffset, page ->
                page.filter { it.isAtPageEdge }.map { pageOffset to it.text.trim() }
            }
            .groupBy({ it.second }, { it.first })
            .filterValues { pageOffsets -> pageOffsets.distinct().size > 1 }
            .keys
        return pages.mapIndexed { pageOffset, page ->
            analyzePage(
                blocks = page,
                pageIndex = firstPageIndex + pageOffset,
                includeAllText = includeAllText,
                repeatedEdgeText = repeatedEdgeText,
            )
        }
    }

    fun classify(
        blocks: List<RecognizedBlock>,
        repeatedEdgeText: Set<String> = emptySet(),
    ): List<ClassifiedDocumentBlock> {
        // Table detection applies to the whole list, so when it succeeds every block that is not
        // header/footer or decoration becomes TableCell.
        val hasTableSignal = detectCompactTable(blocks) != null
        return blocks.map { block ->
            val kind = when {
                // Branch order sets precedence: a repeated edge text made only of symbols counts
                // as HeaderFooter, not Decoration.
                isHeaderFooter(block, repeatedEdgeText) -> DocumentBlockKind.HeaderFooter
                isDecoration(block) -> DocumentBlockKind.Decoration
                hasTableSignal -> DocumentBlockKind.TableCell
                LIST_ITEM_PATTERN.containsMatchIn(block.text) -> DocumentBlockKind.ListItem
                isProbableTitle(block) -> DocumentBlockKind.Title
                else -> DocumentBlockKind.Paragraph
            }
            ClassifiedDocumentBlock(block, kind)
        }
    }

    private fun analyzePage(
        blocks: List<RecognizedBlock>,
        pageIndex: Int,
        includeAllText: Boolean,
        repeatedEdgeText: Set<String>,
    ): DocumentPage {
        require(pageIndex >= 0) { "pageIndex cannot be negative" }
        // Blank blocks are removed first, so they never get an id or speech entry.
        val classified = classify(blocks.filter { it.text.isNotBlank() }, repeatedEdgeText)
        val speakableBlocks = if (includeAllText) {
            classified
        } else {
            classified.filterNot {
                it.kind == DocumentBlockKind.HeaderFooter || it.kind == DocumentBlockKind.Decoration
            }
        }.map { it.source }
        // Table detection runs again on the filtered blocks, because removing headers and footers
        // can change the row grouping.
        val table = detectCompactTable(speakableBlocks)
        val orderedSourceBlocks = table?.rows?.flatten() ?: order(speakableBlocks)
        // speechTexts must line up index for index with orderedSourceBlocks; both table paths
        // return exactly one entry per cell in row-major order.
        val speechTexts = when {
            table != null -> structuredTableSpeech(table)
            else -> orderedSourceBlocks.map { normalizer.normalize(it.text).speechText }
        }

        return DocumentPage(
            index = pageIndex,
            blocks = orderedSourceBlocks.mapIndexed { index, source ->
                DocumentBlock(
                    id = "page-$pageIndex-block-$index",
                    displayText = source.text,
                    speechText = speechTexts[index],
                )
            },
        )
    }

    /**
     * Builds speech for table cells, with a row/column count description in Korean placed before
     * the first cell.
     */
    private fun structuredTableSpeech(table: TableLayout): List<String> {
        val rowCount = table.rows.size
        val columnCount = table.rows.maxOf { it.size }
        val tableDescription = normalizer
            .normalize("$rowCount 행 $columnCount 열 표.")
            .speechText
        // In a two-column table, each left cell speaks "left → right" and each right cell speaks
        // its own text. The table description is prefixed only to row 0's first entry.
        if (table.rows.all { it.size == 2 }) {
            return table.rows.flatMapIndexed { rowIndex, row ->
                val left = normalizer.normalize(row[0].text).speechText
                val right = normalizer.normalize(row[1].text).speechText
                listOf(
                    listOfNotNull(
                        if (rowIndex == 0) tableDescription else null,
                        "$left → $right",
                    ).joinToString(" "),
                    right,
                )
            }
        }
        // Wider or ragged tables are read cell by cell in row-major order.
        return table.rows.flatten().mapIndexed { index, cell ->
            val text = normalizer.normalize(cell.text).speechText
            if (index == 0) "$tableDescription $text" else text
        }
    }

    private fun order(blocks: List<RecognizedBlock>): List<RecognizedBlock> {
        // A single block, or none, needs no ordering and is returned as a copy.
        if (blocks.size < MIN_COLUMN_BLOCKS) return blocks.toList()
        // Column indices supplied by recognition take priority over any geometric column
        // detection.
        if (blocks.any { it.columnIndex > 0 }) {
            return blocks.sortedWith(CANONICAL_ORDER)
        }
        detectCompactTable(blocks)?.let { table ->
            return table.rows.flatten()
        }
        val bands = detectColumnBands(blocks)
        // With fewer than two column bands the page is treated as one column, read top to bottom
        // and then left to right.
        if (bands.size < 2) return blocks.sortedWith(CANONICAL_ORDER)

        val bandedMembers = bands.flatMap { it.members }
        val bandedTop = bandedMembers.minOf { it.bounds.top }
        val bandedBottom = bandedMembers.maxOf { it.bounds.bottom }
        // Blocks are grouped by band index. A block that overlaps no band goes first (-1) if it
        // lies above all banded blocks or within their vertical span, and goes after every column
        // (bands.size) if it lies below them. With two bands, a footnote under both columns gets
        // key 2.
        return blocks.sortedWith(
            compareBy(
                {
                    val columnIndex = bands.indexOfBestOverlap(it)
                    when {
                        columnIndex >= 0 -> columnIndex
                        it.bounds.bottom <= bandedTop -> -1
                        it.bounds.top >= bandedBottom -> bands.size
                        else -> -1
                    }
                },
                { it.bounds.top },
                { it.bounds.left },
                { it.bounds.bottom },
                { it.bounds.right },
                { it.text },
            ),
        )
    }

    /**
     * Groups narrow blocks into vertical column bands by horizontal overlap.
     * Only bands holding at least two blocks are kept, ordered left to right.
     */
    private fun detectColumnBands(blocks: List<RecognizedBlock>): List<ColumnBand> {
        // Only blocks at most 0.55 wide can form a column, so full-width headings stay out of the
        // bands.
        val narrowBlocks = blocks.filter { it.bounds.right - it.bounds.left <= MAX_COLUMN_WIDTH }
        val bands = mutableListOf<ColumnBand>()
        // Blocks are visited left to right. Each joins the band it overlaps most and widens that
        // band: band [0.1, 0.4] plus block [0.35, 0.5] becomes [0.1, 0.5].
        for (block in narrowBlocks.sortedWith(
            compareBy({ it.bounds.left }, { it.bounds.right }, { it.bounds.top }, { it.text }),
        )) {
            val band = bands.maxByOrNull { block.horizontalOverlapWith(it) }
                ?.takeIf { block.horizontalOverlapWith(it) > 0f }
            if (band == null) {
                bands += ColumnBand(block.bounds.left, block.bounds.right, mutableListOf(block))
            } else {
                band.left = minOf(band.left, block.bounds.left)
                band.right = maxOf(band.right, block.bounds.right)
                band.members += block
            }
        }
        // A band with a single block is not treated as a column.
        return bands
            .filter { it.members.size >= MIN_COLUMN_BLOCKS }
            .sortedBy { it.left }
    }

    private fun detectCompactTable(blocks: List<RecognizedBlock>): TableLayout? {
        // A table needs at least four blocks and no recognizer-assigned columns.
        if (blocks.size < 4 || blocks.any { it.columnIndex > 0 }) return null

        val rows = mutableListOf<MutableList<RecognizedBlock>>()
        val sortedForRows = blocks.sortedWith(
            compareBy(
                { it.verticalCenter },
                { it.bounds.left },
                { it.bounds.top },
                { it.bounds.right },
                { it.text },
            ),
        )
        for (block in sortedForRows) {
            val currentRow = rows.lastOrNull()
            // The row center is the running average of member centers. With centers 0.30 and 0.31
            // (average 0.305), a block at 0.33 joins the row, while one at 0.34 is 0.035 away and
            // starts a new row.
            val rowCenter = currentRow?.map { it.verticalCenter }?.average()?.toFloat()
            if (currentRow == null || rowCenter == null ||
                abs(rowCenter - block.verticalCenter) > ROW_ALIGNMENT_TOLERANCE
            ) {
                rows += mutableListOf(block)
            } else {
                currentRow += block
            }
        }

        // Rejects a layout with a single row or with any one-cell row.
        if (rows.size < 2 || rows.any { it.size < 2 }) return null
        val orderedRows = rows.map { row -> row.sortedWith(TABLE_ROW_ORDER) }
        // Any horizontal gap above 0.06 between neighbouring cells rejects the table; for example,
        // right edge 0.40 and next left edge 0.47 give a gap of 0.07.
        val hasTightCellGaps = orderedRows.none { row ->
            row.zipWithNext().any { (current, next) ->
                next.bounds.left - current.bounds.right > MAX_TABLE_CELL_GAP
            }
        }
        return orderedRows.takeIf { hasTightCellGaps }?.let(::TableLayout)
    }

    /**
     * Extents are mutable because a band widens as blocks join it in detectColumnBands.
     */
    private data class ColumnBand(
        var left: Float,
        var right: Float,
        val members: MutableList<RecognizedBlock>,
    )

    /**
     * Returns -1 when the block overlaps no band; on equal overlap the lower (further left) index
     * wins.
     */
    private fun List<ColumnBand>.indexOfBestOverlap(block: RecognizedBlock): Int =
        indices.maxByOrNull { index -> block.horizontalOverlapWith(this[index]) }
            ?.takeIf { block.horizontalOverlapWith(this[it]) > 0f }
            ?: -1

    /**
     * Overlap width clamped at zero, so disjoint ranges give 0 rather than a negative value.
     */
    private fun RecognizedBlock.horizontalOverlapWith(band: ColumnBand): Float =
        (minOf(bounds.right, band.right) - maxOf(bounds.left, band.left))
            .coerceAtLeast(0f)

    private fun isHeaderFooter(
        block: RecognizedBlock,
        repeatedEdgeText: Set<String>,
    ): Boolean = block.isAtPageEdge && (
        block.text.trim() in repeatedEdgeText || PAGE_MARKER_PATTERN.matches(block.text)
    )

    /**
     * Text with no letter or digit anywhere, such as rules or bullet runs, counts as decoration;
     * empty text also qualifies.
     */
    private fun isDecoration(block: RecognizedBlock): Boolean = block.text.none {
        it.isLetterOrDigit()
    }

    /**
     * A title must start in the top 20% of the page, span at least 0.55 of its width, and have at
     * most 80 characters after trimming.
     */
    private fun isProbableTitle(block: RecognizedBlock): Boolean =
        block.bounds.top < TITLE_TOP_LIMIT &&
            block.bounds.right - block.bounds.left >= TITLE_MIN_WIDTH &&
            block.text.trim().length <= TITLE_MAX_CHARACTERS

    /**
     * An edge block touches the top or bottom 8% band of the page.
     */
    private val RecognizedBlock.isAtPageEdge: Boolean
        get() = bounds.top <= EDGE_BAND || bounds.bottom >= 1f - EDGE_BAND

    private val RecognizedBlock.verticalCenter: Float
        get() = (bounds.top + bounds.bottom) / 2f

    private data class TableLayout(val rows: List<List<RecognizedBlock>>)

    private companion object {
        const val EDGE_BAND = 0.08f
        const val MIN_COLUMN_BLOCKS = 2
        const val MAX_COLUMN_WIDTH = 0.55f
        const val ROW_ALIGNMENT_TOLERANCE = 0.03f
        const val MAX_TABLE_CELL_GAP = 0.06f
        const val TITLE_TOP_LIMIT = 0.2f
        const val TITLE_MIN_WIDTH = 0.55f
        const val TITLE_MAX_CHARACTERS = 80

        /**
         * Matches a leading bullet symbol or a number with "." or ")" followed by whitespace, as
         * in "• item" or "2) item".
         */
        val LIST_ITEM_PATTERN = Regex("^\\s*(?:[•·▪◦*-]|\\d+[.)])\\s+")
        /**
         * Matches a lone number optionally wrapped in dashes, such as "7" or "- 7 -".
         */
        val PAGE_MARKER_PATTERN = Regex("^\\s*[-–—]?\\s*\\d+\\s*[-–—]?\\s*$")

        /**
         * Recognizer column first, then top, then left; the remaining keys break ties so the
         * result is deterministic.
         */
        val CANONICAL_ORDER = compareBy<RecognizedBlock> {
            it.columnIndex
        }.thenBy {
            it.bounds.top
        }.thenBy {
            it.bounds.left
        }.thenBy {
            it.bounds.bottom
        }.thenBy {
            it.bounds.right
        }.thenBy {
            it.text
        }

        /**
         * Cells in a row are ordered left to right, with the other keys breaking ties.
         */
        val TABLE_ROW_ORDER = compareBy<RecognizedBlock> {
            it.bounds.left
        }.thenBy {
            it.bounds.top
        }.thenBy {
            it.bounds.bottom
        }.thenBy {
            it.bounds.right
        }.thenBy {
            it.text
        }
    }
}
