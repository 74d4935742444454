/*
 * Orders files by their name string, using natural String ordering.
 */
package com.zenvabex.accessibility.document

import java.io.File
import kotlin.comparisons.compareValues

private class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
