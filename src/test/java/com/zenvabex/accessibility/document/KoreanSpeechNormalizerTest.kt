package com.zenvabex.accessibility.document

import org.junit.Assert.assertEquals
import org.junit.Test

class KoreanSpeechNormalizerTest {
    private val normalizer = KoreanSpeechNormalizer()

    private fun speech(text: String) = normalizer.normalize(text).speechText

    @Test
    fun largeUnitsKeepTheirLeadingOneButTenThousandDropsIt() {
        assertEquals("만", speech("10000"))
        assertEquals("일억", speech("100000000"))
        assertEquals("일조", speech("1000000000000"))
        assertEquals("만 이천삼백사십오", speech("12345"))
    }
}
