/*
 * Names four stages of document processing, in declared order: Loading has ordinal 0 and
 * Structuring has ordinal 3.
 */
package com.zenvabex.accessibility.document

enum class ProcessingStage {
    Loading,
    Analyzing,
    Recognizing,
    Structuring
}
