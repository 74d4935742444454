/*
 * Tells the UI whether to offer resuming from a saved sentence.
 */
package com.zenvabex.accessibility.document

data class DocumentReaderResumePresentation(val showResumePrompt: Boolean)
