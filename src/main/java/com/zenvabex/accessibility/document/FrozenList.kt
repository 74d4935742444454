/*
 * Wraps a list copied at creation; the private constructor routes creation through copyOf.
 */
package com.zenvabex.accessibility.document

@ExposedCopyVisibility
internal data class FrozenList<T> private constructor(val values: List<T>) {
    companion object {
        fun <T> copyOf(source: List<T>): FrozenList<T> = FrozenList(source.toList())
    }
}
