/*
 * Cleans text into one readable line or rejects it with null. sanitize checks surrogate pairing,
 * collapses whitespace and refuses control and format characters other than the zero-width joiner.
 * It then requires a visible character and well-placed joiners. distinctParts runs sanitize over
 * many strings, dropping rejects and repeats, and compose joins those parts with single spaces
 * into a length-capped ReadableText.
 */
package com.zenvabex.accessibility.readaloud

import kotlin.streams.toList

internal class ReadableTextSanitizer {
    fun sanitize(value: String?): String? {
        // Length counts UTF-16 chars, so the cap is 16,384 chars, not code points.
        if (value == null || value.length > MAX_INPUT_LENGTH) {
            return null
        }

        val sanitized = StringBuilder()
        var pendingSpace = false
        var index = 0
        while (index < value.length) {
            val current = value[index]
            // An unpaired surrogate in either direction rejects the whole string rather than being
            // dropped.
            if (Character.isHighSurrogate(current) &&
                (index + 1 == value.length || !Character.isLowSurrogate(value[index + 1]))
            ) {
                return null
            }
            if (Character.isLowSurrogate(current) &&
                (index == 0 || !Character.isHighSurrogate(value[index - 1]))
            ) {
                return null
            }

            val codePoint = Character.codePointAt(value, index)
            when {
                // Tab and newline match here before the ISO-control check, so they become spaces.
                // A space is owed only once text exists, so leading whitespace vanishes and runs
                // collapse: "  a\t\n b " gives "a b".
                Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint) -> {
                    if (sanitized.isNotEmpty()) {
                        pendingSpace = true
                    }
                }

                codePoint.isUnsafeFormatControl() || Character.isISOControl(codePoint) -> {
                    return null
                }

                else -> {
                    // Trailing whitespace never reaches this flush, so it is dropped.
                    if (pendingSpace) {
                        sanitized.appendCodePoint(SPACE)
                    }
                    sanitized.appendCodePoint(codePoint)
                    pendingSpace = false
                }
            }
            index += Character.charCount(codePoint)
        }

        // Rejects text made only of marks, format characters or joiners, such as a lone combining
        // accent.
        if (sanitized.codePoints().noneMatch { it.isVisibleReadableCodePoint() }) {
            return null
        }

        return sanitized.toString().takeIf { sanitized.codePoints().toList().hasValidJoinerContext() }
    }

    /**
     * Keeps the first copy of each duplicate in input order; rejected strings vanish.
     */
    fun distinctParts(values: Iterable<String>): List<String> =
        values.mapNotNull(::sanitize).distinct()

    fun compose(values: Iterable<String>): ReadableText? {
        val composed = distinctParts(values).joinToString(" ")
        // Empty input, or input that is all rejects, joins to an empty string and so gives null.
        return if (composed.isNotBlank() && composed.length <= MAX_COMPOSED_LENGTH) {
            ReadableText(composed)
        } else {
            null
        }
    }

    // Every zero-width joiner must sit between two emoji, skipping variation selectors.
    private fun List<Int>.hasValidJoinerContext(): Boolean =
        indices.all { index ->
            if (this[index] != ZERO_WIDTH_JOINER) return@all true
            // At index -1 the loop stops at once and getOrNull returns null, so a leading joiner
            // fails; [0x1F468, ZWJ, 0x1F469] passes.
            val previous = previousNonVariationSelector(index - 1)
            val next = nextNonVariationSelector(index + 1)
            previous != null && next != null &&
                previous.isEmojiJoinable() &&
                next.isEmojiJoinable()
        }

    private fun List<Int>.previousNonVariationSelector(start: Int): Int? {
        var index = start
        while (index >= 0 && this[index].isVariationSelector()) index--
        return getOrNull(index)
    }

    private fun List<Int>.nextNonVariationSelector(start: Int): Int? {
        var index = start
        while (index < size && this[index].isVariationSelector()) index++
        return getOrNull(index)
    }

    private fun Int.isVisibleReadableCodePoint(): Boolean = when (Character.getType(this)) {
        Character.NON_SPACING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt(),
        Character.FORMAT.toInt(),
        Character.SPACE_SEPARATOR.toInt(),
        Character.LINE_SEPARATOR.toInt(),
        Character.PARAGRAPH_SEPARATOR.toInt(),
        Character.CONTROL.toInt() -> false
        else -> true
    }

    private fun Int.isVariationSelector(): Boolean =
        this in 0xFE00..0xFE0F || this in 0xE0100..0xE01EF

    private fun Int.isEmojiJoinable(): Boolean =
        this in 0x1F000..0x1FAFF || this in 0x2600..0x27BF

    /**
     * The joiner is exempt here so sanitize keeps it and the later context check judges it.
     */
    private fun Int.isUnsafeFormatControl(): Boolean =
        this != ZERO_WIDTH_JOINER && Character.getType(this) == Character.FORMAT.toInt()

    companion object {
        const val MAX_INPUT_LENGTH = 16_384
        const val MAX_COMPOSED_LENGTH = 16_384
        private const val SPACE = 0x0020
        private const val ZERO_WIDTH_JOINER = 0x200D
    }
}
