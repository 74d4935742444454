/*
 * Orders stored records newest first by comparing b's savedAtMillis against a's, which reverses
 * the natural order.
 */
package com.zenvabex.accessibility.document

import kotlin.comparisons.compareValues

private class SavedAtDescendingComparator : Comparator<DocumentSessionStore.StoredRecord> {
    override fun compare(a: DocumentSessionStore.StoredRecord, b: DocumentSessionStore.StoredRecord): Int =
        compareValues(b.record.savedAtMillis, a.record.savedAtMillis)
}
