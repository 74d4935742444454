/*
 * Splits text into speakable pieces no longer than maxLength. Line endings are normalized, the
 * text is cut at whitespace after ASCII or full-width sentence punctuation and at newlines, and
 * sentences are packed greedily into space-joined chunks.
 */
package com.zenvabex.accessibility.tts

fun splitForSpeech(text: String, maxLength: Int): List<String> {
    require(maxLength > 0)
    val normalized = text
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .trim()
    if (normalized.isBlank()) return emptyList()

    val sentences = normalized
        .split(Regex("(?<=[.!?。！？])\\s+|\\n+"))
        .map { it.trim().replace(Regex("\\s+"), " ") }
        .filter(String::isNotEmpty)

    val chunks = mutableListOf<String>()
    var current = ""
    fun flush() {
        if (current.isNotEmpty()) {
            chunks += current
            current = ""
        }
    }

    for (sentence in sentences) {
        val sentenceWords = if (sentence.length <= maxLength) {
            listOf(sentence)
        } else {
            sentence.split(' ').filter(String::isNotEmpty)
        }
        for (part in sentenceWords) {
            // An over-long word is hard-cut: 12 letters at maxLength 5 give pieces of 5, 5 and 2,
            // and none of them is merged with its neighbours.
            if (part.length > maxLength) {
                flush()
                chunks += part.chunked(maxLength)
                continue
            }
            val candidate = if (current.isEmpty()) part else "$current $part"
            // With maxLength 10, "Hi." plus "Go now." would make 11 characters, so they become two
            // chunks.
            if (candidate.length <= maxLength) {
                current = candidate
            } else {
                flush()
                current = part
            }
        }
    }
    flush()
    return chunks
}
