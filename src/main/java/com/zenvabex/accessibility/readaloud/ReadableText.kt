/*
 * Wraps a string; construction throws IllegalArgumentException when it is empty or only
 * whitespace.
 */
package com.zenvabex.accessibility.readaloud

data class ReadableText(val value: String) {
    init {
        require(value.isNotBlank()) { "Readable text must not be blank." }
    }
}
