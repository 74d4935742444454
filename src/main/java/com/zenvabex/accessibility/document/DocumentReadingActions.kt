/*
 * Bundles the callbacks a document reading screen calls for playback, navigation, saving, exit and
 * recovery into one value.
 */
package com.zenvabex.accessibility.document

data class DocumentReadingActions(
    val onPauseResume: () -> Unit,
    val onPrevious: () -> Unit,
    val onNext: () -> Unit,
    val onRepeat: () -> Unit,
    val onFromStart: () -> Unit,
    val onSave: () -> Unit,
    val onPreviousPage: () -> Unit,
    val onNextPage: () -> Unit,
    val onExit: () -> Unit,
    val onRecovery: (DocumentRecoveryAction) -> Unit = {}
) {
    companion object {
        /**
         * Every callback here does nothing, and onRecovery keeps its default no-op.
         */
        fun none(): DocumentReadingActions = DocumentReadingActions({}, {}, {}, {}, {}, {}, {}, {}, {})
    }
}
