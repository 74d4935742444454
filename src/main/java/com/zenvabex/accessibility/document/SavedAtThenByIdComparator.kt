/*
 * Uses the wrapped comparator and, only when it reports a tie (zero), falls back to ascending
 * record id for a stable order.
 */
package com.zenvabex.accessibility.document

import kotlin.comparisons.compareValues

private class SavedAtThenByIdComparator(
    private val comparator: Comparator<DocumentSessionStore.StoredRecord>,
) : Comparator<DocumentSessionStore.StoredRecord> {
    override fun compare(a: DocumentSessionStore.StoredRecord, b: DocumentSessionStore.StoredRecord): Int =
        comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.record.id, b.record.id)
}
