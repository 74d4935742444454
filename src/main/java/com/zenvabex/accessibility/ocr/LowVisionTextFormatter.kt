/*
 * Cleans up recognized text for reading: line endings become LF, each line is trimmed with inner
 * tab and space runs reduced to one space, and blank lines are trimmed and collapsed.
 */
package com.zenvabex.accessibility.ocr

fun formatForLowVision(rawText: String): String =
    rawText
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .lines()
        .map { line ->
            line.trim().replace(Regex("[\\t ]+"), " ")
        }
        // Drop leading blank lines and collapse runs of blank lines into one.
        .fold(mutableListOf<String>()) { lines, line ->
            if (line.isEmpty() && lines.lastOrNull().orEmpty().isEmpty()) {
                lines
            } else {
                lines += line
                lines
            }
        }
        .dropLastWhile(String::isEmpty)
        .joinToString(separator = "\n")
