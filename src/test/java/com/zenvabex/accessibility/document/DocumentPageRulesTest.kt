/*
 * Pins down two page rules: when a PDF page's text layer is used instead of rendering it for OCR,
 * and how ImageDecodePolicy tiles and downsamples large images.
 */
package com.zenvabex.accessibility.document

import org.junit.Assert.assertEquals
import org.junit.Test

class DocumentPageRulesTest {
    @Test
    fun aPdfPageIsReadFromItsTextLayerOnlyWhenMostOfItsGlyphsAreReadableLetters() {
        assertEquals(PdfPageStrategy.EmbeddedText, choosePdfPageStrategy("Hello world", 10))
        // With zero glyphs the text layer is not used, even though it has letters.
        assertEquals(PdfPageStrategy.RenderForOcr, choosePdfPageStrategy("Hello", 0))
        assertEquals(PdfPageStrategy.RenderForOcr, choosePdfPageStrategy("   \n", 4))
        assertEquals(PdfPageStrategy.RenderForOcr, choosePdfPageStrategy("-- * --", 7))
        // 8 of 10 visible passes, 7 of 10 does not.
        assertEquals(PdfPageStrategy.EmbeddedText, choosePdfPageStrategy("abcdefgh\uFFFD\uFFFD", 10))
        assertEquals(PdfPageStrategy.RenderForOcr, choosePdfPageStrategy("abcdefg\uFFFD\uFFFD\uE000", 10))
    }

    @Test
    fun onlyTheLongSideIsCutIntoOverlappingTiles() {
        val policy = ImageDecodePolicy()
        assertEquals(listOf(ImageTile(0, 0, 2400, 1000)), policy.tiles(2400, 1000))
        // The numbers give the defaults: tiles at most 2,400 px long that start 2,240 px apart, so
        // neighbours share 160 px; the last tile is cut at 5,000.
        assertEquals(
            listOf(ImageTile(0, 0, 800, 2400), ImageTile(0, 2240, 800, 4640), ImageTile(0, 4480, 800, 5000)),
            policy.tiles(800, 5000),
        )
        assertEquals(
            listOf(ImageTile(0, 0, 100, 50), ImageTile(90, 0, 150, 50)),
            ImageDecodePolicy(maxLongEdge = 100, overlapPx = 10).tiles(150, 50),
        )
    }

    @Test
    fun theSampleSizeDoublesUntilTheDecodedPixelsFitTheBudget() {
        // 4000 by 3000 halves to 2000 by 1500, 3,000,000 pixels within 4,000,000; 8001 by 6000
        // needs a quarter.
        assertEquals(1, ImageDecodePolicy.sampleSize(2000, 2000, 4_000_000))
        assertEquals(2, ImageDecodePolicy.sampleSize(4000, 3000, 4_000_000))
        assertEquals(4, ImageDecodePolicy.sampleSize(8001, 6000, 4_000_000))
        assertEquals(2, ImageDecodePolicy.sampleSize(3, 3, 4))
    }
}
