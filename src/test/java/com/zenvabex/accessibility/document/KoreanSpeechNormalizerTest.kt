/*
 * Fixes the spoken forms that KoreanSpeechNormalizer gives digits, dates, times, units, money,
 * percents, page counts, links and mail addresses, and how sentences splits text. Each case
 * compares normalize(text).speechText with the expected reading. assertSpoken puts the input in
 * the failure message, so a failing row names itself.
 */
package com.zenvabex.accessibility.document

import org.junit.Assert.assertEquals
import org.junit.Test

class KoreanSpeechNormalizerTest {
    private val normalizer = KoreanSpeechNormalizer()

    private fun speech(text: String) = normalizer.normalize(text).speechText

    private fun assertSpoken(vararg cases: Pair<String, String>) =
        cases.forEach { (text, spoken) -> assertEquals(text, spoken, speech(text)) }

    @Test
    fun largeUnitsKeepTheirLeadingOneButTenThousandDropsIt() {
        // 10000 is spoken as 만 without a leading 일, while 억 and 조 keep it. 12345 becomes 만, a
        // space, then the rest.
        assertEquals("만", speech("10000"))
        assertEquals("일억", speech("100000000"))
        assertEquals("일조", speech("1000000000000"))
        assertEquals("만 이천삼백사십오", speech("12345"))
    }

    @Test
    fun numbersReadAsSinoKoreanWithDecimalsSignsAndGrouping() {
        // Digits after the decimal point are read one at a time, so 3.05 ends 영오. Phone-like
        // numbers read each digit, with 공 for zero, grouped at the hyphens, or as 3, 4 and 4
        // digits when there are none.
        assertSpoken(
            "1111" to "천백십일",
            "2305" to "이천삼백오",
            "1,234.5" to "천이백삼십사 점 오",
            "3.05" to "삼 점 영오",
            "0" to "영",
            "01012345678" to "공일공 일이삼사 오육칠팔",
            "02-345-6789" to "공이 삼사오 육칠팔구",
        )
    }

    @Test
    fun datesAndTimesReadTheirParts() {
        // Months 6 and 10 take the forms 유 and 시. A time after 오후 reads its hour in native
        // numbers, while 14:30 reads both parts in Sino-Korean.
        assertSpoken(
            "2024-03-05" to "이천이십사 년 삼 월 오 일",
            "2024.06.15" to "이천이십사 년 유 월 십오 일",
            "2023/10/1" to "이천이십삼 년 시 월 일 일",
            "오후 3:05" to "오후 세 시 오 분",
            "14:30" to "십사 시 삼십 분",
        )
    }

    @Test
    fun unitsMoneyPercentAndPagesReadTheirNames() {
        // ₩1,500 puts 원 after the number with a space, but 1.5원 keeps 원 attached as written.
        assertSpoken(
            "3kg" to "삼 킬로그램",
            "2.5 m" to "이 점 오 미터",
            "36.5℃" to "삼십육 점 오 도 씨",
            "₩1,500" to "천오백 원",
            "1.5원" to "일 점 오원",
            "12.5%" to "십이 점 오 퍼센트",
            "5쪽" to "오 쪽",
        )
    }

    @Test
    fun linksAreSpelledAndKeepTheirDigitsAndDotsOutOfSentenceBreaks() {
        // The scheme is spelled out letter by letter, host labels stay as written, and each symbol
        // is spoken by name.
        assertSpoken(
            "https://a.kr/1" to "에이치티티피에스 콜론 슬래시 슬래시 a 점 kr 슬래시 일",
            "kim@mail.com" to "kim 골뱅이 mail 점 com",
        )
        // The dot in 3.14 and the dots in the address do not end a sentence, while ! and the
        // newline do. Each id carries the page index passed in and a per-page counter.
        val sentences = normalizer.sentences("원주율은 3.14입니다. 메일은 kim@mail.com 입니다!\n끝", pageIndex = 2)
        assertEquals(listOf("원주율은 3.14입니다.", "메일은 kim@mail.com 입니다!", "끝"), sentences.map { it.displayText })
        assertEquals("원주율은 삼 점 일사입니다.", sentences[0].speechText)
        assertEquals(listOf("page-2-sentence-0", "page-2-sentence-1", "page-2-sentence-2"), sentences.map { it.id })
    }
}
