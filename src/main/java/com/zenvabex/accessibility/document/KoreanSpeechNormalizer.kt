/*
 * Turns Korean document text into a form a speech engine can read aloud, while keeping the
 * original text for display. normalize runs a fixed chain of regex rewrites, each working on the
 * output of the one before. URLs and e-mail addresses are first swapped for private-use
 * placeholder characters, and phones, dates, times, money, percentages, units, page numbers,
 * decimals and integers are then spelled out in words. Last, the placeholders are restored and
 * whitespace is collapsed. The sentences overloads split text at newlines or sentence-ending
 * punctuation and pair each display sentence with its normalized speech text.
 */
package com.zenvabex.accessibility.document

class KoreanSpeechNormalizer {

    fun normalize(text: String): SpeechNormalizationResult {
        val protectedTokens = mutableListOf<String>()
        var result = text
        // URLs go first, so an address inside a URL is read as part of that URL; each match
        // becomes one placeholder character, which keeps its digits away from every number rule
        // below.
        result = protect(result, URL_PATTERN, protectedTokens, ::speakUrl)
        result = protect(result, EMAIL_PATTERN, protectedTokens, ::speakDelimitedToken)
        // This runs before PHONE_PATTERN and reads each group digit by digit: "01012345678"
        // becomes "공일공 일이삼사 오육칠팔".
        result = COMPACT_MOBILE_PHONE_PATTERN.replace(result) { match ->
            match.groupValues.drop(1).joinToString(" ") { readDigits(it) }
        }
        result = PHONE_PATTERN.replace(result) { match ->
            match.groupValues.drop(1).joinToString(" ") { readDigits(it) }
        }
        // Dates are rewritten before DECIMAL_PATTERN sees "2024.06.15"; "2024-06-15" becomes
        // "이천이십사 년 유 월 십오 일".
        result = DATE_PATTERN.replace(result) { match ->
            // Months 6 and 10 are said 유월 and 시월, not 육월 and 십월.
            val month = SPOKEN_MONTHS[match.groupValues[2].toInt()] ?: readSinoNumber(match.groupValues[2])
            "${readSinoNumber(match.groupValues[1])} 년 $month 월 ${readSinoNumber(match.groupValues[3])} 일"
        }
        // The toInt calls drop leading zeros, so "05" is read as 5: "오후 3:05" becomes "오후 세 시 오 분"
        // and "15:30" becomes "십오 시 삼십 분".
        result = TIME_PATTERN.replace(result) { match ->
            val period = match.groupValues[1]
            val hour = match.groupValues[2].toInt()
            val minute = match.groupValues[3].toInt()
            // Native hour words are used only with an explicit 오전/오후 and an hour from 1 to 12, so
            // "오전 0:10" still gives "영 시".
            val spokenHour = if (period.isNotEmpty() && hour in 1..12) {
                NATIVE_HOURS.getValue(hour)
            } else {
                readSinoNumber(hour.toString())
            }
            listOfNotNull(
                period.takeIf(String::isNotEmpty),
                "$spokenHour 시",
                "${readSinoNumber(minute.toString())} 분",
            ).joinToString(" ")
        }
        // readSinoNumber strips the commas: "₩12,000" becomes "만 이천 원".
        result = WON_PREFIX_PATTERN.replace(result) { match ->
            "${readSinoNumber(match.groupValues[1])} 원"
        }
        // The look-behind stops the "5" in "1.5원" from being read as an amount of its own; that
        // number is left for DECIMAL_PATTERN.
        result = WON_SUFFIX_PATTERN.replace(result) { match ->
            "${readSinoNumber(match.groupValues[1])} 원"
        }
        // readNumber accepts a fraction, so "3.5%" becomes "삼 점 오 퍼센트".
        result = PERCENT_PATTERN.replace(result) { match ->
            "${readNumber(match.groupValues[1])} 퍼센트"
        }
        // The pattern ignores case, so "KG" is lowercased to reach the "kg" key; "℃" is unchanged
        // by lowercase and has its own key.
        result = MEASUREMENT_PATTERN.replace(result) { match ->
            val unit = UNIT_NAMES.getValue(match.groupValues[2].lowercase())
            "${readNumber(match.groupValues[1])} $unit"
        }
        result = PAGE_PATTERN.replace(result) { match ->
            "${readSinoNumber(match.groupValues[1])} ${match.groupValues[2]}"
        }
        // Decimals must be read before integers, or "3.14" would become two integers; "0.05" reads
        // "영 점 영오".
        result = DECIMAL_PATTERN.replace(result) { match ->
            readNumber(match.value)
        }
        // The comma look-arounds take "1,234" as one number, which reads "천이백삼십사".
        result = INTEGER_PATTERN.replace(result) { match ->
            readSinoNumber(match.value)
        }
        // This happens after all number rules, because placeholders are not digits and have passed
        // through them untouched.
        result = restoreProtected(result, protectedTokens)
        result = WHITESPACE_PATTERN.replace(result, " ").trim()
        // displayText is always the unmodified input.
        return SpeechNormalizationResult(displayText = text, speechText = result)
    }

    /**
     * Ids count sentences within this text only, and each sentence is normalized on its own.
     */
    fun sentences(text: String, pageIndex: Int = 0): List<DocumentSentence> {
        return splitSentences(text).mapIndexed { index, sentence ->
            val normalized = normalize(sentence)
            DocumentSentence(
                id = "page-$pageIndex-sentence-$index",
                displayText = sentence,
                speechText = normalized.speechText,
                pageIndex = pageIndex,
            )
        }
    }

    fun sentences(page: DocumentPage): List<DocumentSentence> {
        // The counter carries across blocks, so ids stay unique within the page; it is incremented
        // after each sentence is built.
        var index = 0
        return page.blocks.flatMap { block ->
            splitSentences(block.displayText).map { sentence ->
                val normalized = normalize(sentence)
                DocumentSentence(
                    id = "page-${page.index}-sentence-$index",
                    displayText = sentence,
                    speechText = normalized.speechText,
                    pageIndex = page.index,
                ).also { index++ }
            }
        }
    }

    /**
     * A newline always ends a sentence. Terminal punctuation ends one only when isSentenceBoundary
     * agrees, and any run of terminal or closing marks after it stays with the sentence: `그래요?!"
     * 네.` gives `그래요?!"` and `네.`.
     */
    private fun splitSentences(text: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var index = 0
        while (index < text.length) {
            val character = text[index]
            when {
                // Carriage returns are dropped, so CRLF acts as a single newline.
                character == '\r' -> index++
                character == '\n' -> {
                    flushSentence(current, result)
                    index++
                }
                else -> {
                    current.append(character)
                    if (character in TERMINAL_PUNCTUATION && isSentenceBoundary(text, index)) {
                        var lookAhead = index + 1
                        // The extra marks are appended without a boundary check and skipped by
                        // moving index to lookAhead.
                        while (lookAhead < text.length &&
                            (text[lookAhead] in TERMINAL_PUNCTUATION ||
                                text[lookAhead] in CLOSING_PUNCTUATION)
                        ) {
                            current.append(text[lookAhead])
                            lookAhead++
                        }
                        flushSentence(current, result)
                        index = lookAhead
                    } else {
                        index++
                    }
                }
            }
        }
        flushSentence(current, result)
        return result
    }

    private fun flushSentence(current: StringBuilder, result: MutableList<String>) {
        // Trimming and the empty check make blank lines and whitespace-only pieces yield no
        // sentence.
        val sentence = current.toString().trim()
        if (sentence.isNotEmpty()) result += sentence
        current.clear()
    }

    // A period is not a boundary between digits or inside a URL or e-mail address.
    private fun isSentenceBoundary(text: String, index: Int): Boolean {
        // Only '.' can fail to be a boundary; '?', '!' and the full-width marks always end a
        // sentence.
        if (text[index] != '.') return true
        if (index > 0 && index + 1 < text.length &&
            text[index - 1].isDigit() && text[index + 1].isDigit()
        ) {
            return false
        }

        // The token is the run of non-whitespace around the period.
        val tokenStart = (index - 1 downTo 0)
            .firstOrNull { text[it].isWhitespace() }
            ?.plus(1)
            ?: 0
        val tokenEnd = (index + 1 until text.length)
            .firstOrNull { text[it].isWhitespace() }
            ?: text.length
        val token = text.substring(tokenStart, tokenEnd)
        val protectedPrefixEnd = token
            .indexOfLast { it !in TERMINAL_PUNCTUATION && it !in CLOSING_PUNCTUATION }
        val protectedToken = if (protectedPrefixEnd >= 0) {
            token.substring(0, protectedPrefixEnd + 1)
        } else {
            ""
        }
        val protectedEnd = tokenStart + protectedToken.length
        // A token of only punctuation gives an empty protectedToken, so protectedEnd equals
        // tokenStart and the period counts as a boundary.
        val isLinkPunctuation = index < protectedEnd &&
            (URL_PATTERN.matches(protectedToken) || EMAIL_PATTERN.matches(protectedToken))
        return !isLinkPunctuation
    }

    // Replaces each match with a single private-use character so later patterns leave it alone.
    private fun protect(
        source: String,
        pattern: Regex,
        protectedTokens: MutableList<String>,
        renderer: (String) -> String,
    ): String = pattern.replace(source) { match ->
        val token = (PROTECTED_TOKEN_START + protectedTokens.size).toChar().toString()
        // Placeholder U+E000+i matches list entry i, and the list holds the spoken form, not the
        // raw match; URL and e-mail calls share the list, so the numbering continues.
        protectedTokens += renderer(match.value)
        token
    }

    private fun restoreProtected(source: String, protectedTokens: List<String>): String {
        var result = source
        // Each placeholder character is replaced by the spoken form stored at its index.
        protectedTokens.forEachIndexed { index, value ->
            result = result.replace((PROTECTED_TOKEN_START + index).toChar().toString(), value)
        }
        return result
    }

    private fun speakUrl(value: String): String {
        val (prefix, remainder) = when {
            value.startsWith("https://", ignoreCase = true) ->
                "에이치티티피에스 콜론 슬래시 슬래시" to value.substring(8)
            value.startsWith("http://", ignoreCase = true) ->
                "에이치티티피 콜론 슬래시 슬래시" to value.substring(7)
            else -> "" to value
        }
        return listOf(prefix, speakDelimitedToken(remainder))
            .filter(String::isNotEmpty)
            .joinToString(" ")
    }

    private fun speakDelimitedToken(value: String): String {
        val result = StringBuilder()
        value.forEach { character ->
            when {
                TOKEN_DELIMITERS.containsKey(character) -> {
                    result.append(' ').append(TOKEN_DELIMITERS.getValue(character)).append(' ')
                }
                character.isDigit() -> result.append(' ').append(DIGIT_NAMES.getValue(character)).append(' ')
                else -> result.append(character)
            }
        }
        return WHITESPACE_PATTERN.replace(result.toString(), " ").trim()
    }

    private fun readNumber(raw: String): String {
        // "1,234.5" reads "천이백삼십사 점 오"; the fraction is read digit by digit.
        val normalized = raw.replace(",", "")
        val separator = normalized.indexOf('.')
        if (separator < 0) return readSinoNumber(normalized)
        return "${readSinoNumber(normalized.substring(0, separator))} 점 " +
            readDecimalDigits(normalized.substring(separator + 1))
    }

    private fun readSinoNumber(raw: String): String {
        val normalized = raw.replace(",", "").trimStart('+')
        // Text that does not parse as a Long falls back to digit names; a leading '+' is removed,
        // and "-5" gives "마이너스 오".
        val value = normalized.toLongOrNull() ?: return readDigits(normalized)
        if (value == 0L) return "영"
        if (value < 0L) return "마이너스 ${readSinoNumber((-value).toString())}"

        var remaining = value
        var unitIndex = 0
        val groups = mutableListOf<String>()
        while (remaining > 0L) {
            // Groups of four digits are taken from the lowest up, each tagged with its LARGE_UNITS
            // entry. All-zero groups are skipped, so 100000000 reads "일억".
            val group = (remaining % 10000L).toInt()
            if (group != 0) {
                // A leading one before 만 is dropped: 10000 reads "만", not "일만", and 12345 gives
                // the groups "만" and "이천삼백사십오". 억 and 조 keep it: 100000000 reads "일억".
                val digits = if (group == 1 && unitIndex == 1) {
                    ""
                } else {
                    readFourDigitGroup(group)
                }
                groups.add(0, digits + LARGE_UNITS[unitIndex])
            }
            remaining /= 10000L
            unitIndex++
            if (unitIndex >= LARGE_UNITS.size && remaining > 0L) return readDigits(normalized)
        }
        return groups.joinToString(" ")
    }

    private fun readFourDigitGroup(value: Int): String {
        // A 1 in the thousands, hundreds or tens place is silent, but a 1 in the ones place is
        // not: 1111 reads "천백십일".
        val digits = intArrayOf(value / 1000, value / 100 % 10, value / 10 % 10, value % 10)
        val result = StringBuilder()
        digits.forEachIndexed { index, digit ->
            if (digit == 0) return@forEachIndexed
            if (digit != 1 || index == digits.lastIndex) {
                result.append(SINO_DIGITS[digit])
            }
            result.append(SMALL_UNITS[index])
        }
        return result.toString()
    }

    /**
     * Non-digit characters such as hyphens are dropped, and zero is read "공".
     */
    private fun readDigits(raw: String): String = raw
        .filter(Char::isDigit)
        .map { DIGIT_NAMES.getValue(it) }
        .joinToString("")

    /**
     * Zero is read "영" here, unlike readDigits.
     */
    private fun readDecimalDigits(raw: String): String = raw
        .filter(Char::isDigit)
        .map { DECIMAL_DIGIT_NAMES.getValue(it) }
        .joinToString("")

    private companion object {
        // U+E000 starts the Unicode Private Use Area, so ordinary text seldom contains the
        // placeholder characters.
        const val PROTECTED_TOKEN_START = 0xE000

        val URL_PATTERN = Regex(
            "https?://[^\\s<>()]*[A-Za-z0-9/#=&_%+\\-~]",
            RegexOption.IGNORE_CASE,
        )
        val EMAIL_PATTERN = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")
        // A leading 0 plus one or two digits, then groups of 3–4 and 4 digits separated by a
        // hyphen or space: "02-123-4567" becomes "공이 일이삼 사오육칠".
        val PHONE_PATTERN = Regex("(?<!\\d)(0\\d{1,2})[- ](\\d{3,4})[- ](\\d{4})(?!\\d)")
        val COMPACT_MOBILE_PHONE_PATTERN = Regex("(?<!\\d)(010)(\\d{4})(\\d{4})(?!\\d)")
        // '-', '.' and '/' are accepted as separators and may be mixed within one date.
        val DATE_PATTERN = Regex("(?<!\\d)(\\d{4})[-./](\\d{1,2})[-./](\\d{1,2})(?!\\d)")
        // The hour must be 0–23 and the minute 00–59; the period word is optional and may be
        // followed by spaces.
        val TIME_PATTERN = Regex("(?:(오전|오후)\\s*)?([01]?\\d|2[0-3]):([0-5]\\d)")
        val WON_PREFIX_PATTERN = Regex("₩\\s*([0-9][0-9,]*)")
        val WON_SUFFIX_PATTERN = Regex("(?<![\\d.])([0-9][0-9,]*)\\s*원")
        val PERCENT_PATTERN = Regex("(?<![\\d.])([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*%")
        // Multi-letter units come before 'm', 'g' and 'l' in the alternation, so "5ml" is not read
        // as metres. The look-ahead rejects "5 meters".
        val MEASUREMENT_PATTERN = Regex(
            "(?<![\\d.])([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*(kg|mg|km|cm|mm|ml|°c|℃|m|g|l)(?![A-Za-z])",
            RegexOption.IGNORE_CASE,
        )
        val PAGE_PATTERN = Regex("(?<!\\d)(\\d+)\\s*(쪽|페이지)")
        val DECIMAL_PATTERN = Regex("(?<![\\d.])[0-9][0-9,]*\\.[0-9]+(?![\\d.])")
        // Commas are excluded on both sides, so a grouped number is matched whole and never split.
        val INTEGER_PATTERN = Regex("(?<![\\d,])[0-9][0-9,]*(?![\\d,])")
        val WHITESPACE_PATTERN = Regex("\\s+")

        val TERMINAL_PUNCTUATION = setOf('.', '?', '!', '。', '？', '！')
        val CLOSING_PUNCTUATION = setOf('"', '\'', '”', '’', ')', ']', '}')
        val SPOKEN_MONTHS = mapOf(6 to "유", 10 to "시")
        val LARGE_UNITS = listOf("", "만", "억", "조", "경")
        val SMALL_UNITS = listOf("천", "백", "십", "")
        val SINO_DIGITS = listOf("", "일", "이", "삼", "사", "오", "육", "칠", "팔", "구")
        val DIGIT_NAMES = mapOf(
            '0' to "공",
            '1' to "일",
            '2' to "이",
            '3' to "삼",
            '4' to "사",
            '5' to "오",
            '6' to "육",
            '7' to "칠",
            '8' to "팔",
            '9' to "구",
        )
        // Overrides only '0' and keeps the other digit names.
        val DECIMAL_DIGIT_NAMES = DIGIT_NAMES + mapOf('0' to "영")
        val NATIVE_HOURS = mapOf(
            1 to "한",
            2 to "두",
            3 to "세",
            4 to "네",
            5 to "다섯",
            6 to "여섯",
            7 to "일곱",
            8 to "여덟",
            9 to "아홉",
            10 to "열",
            11 to "열한",
            12 to "열두",
        )
        val UNIT_NAMES = mapOf(
            "kg" to "킬로그램",
            "mg" to "밀리그램",
            "g" to "그램",
            "km" to "킬로미터",
            "cm" to "센티미터",
            "mm" to "밀리미터",
            "m" to "미터",
            "ml" to "밀리리터",
            "l" to "리터",
            "°c" to "도 씨",
            "℃" to "도 씨",
        )
        val TOKEN_DELIMITERS = mapOf(
            '@' to "골뱅이",
            '.' to "점",
            '/' to "슬래시",
            ':' to "콜론",
            '?' to "물음표",
            '&' to "앤드",
            '=' to "등호",
            '-' to "하이픈",
            '_' to "밑줄",
            '+' to "더하기",
            '#' to "샵",
            '%' to "퍼센트",
        )
    }
}
