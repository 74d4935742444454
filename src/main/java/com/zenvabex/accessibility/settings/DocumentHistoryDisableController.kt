/*
 * Clears the saved history first, then saves history as disabled; if clearing fails, the disabled
 * flag is not saved and that failure is returned.
 */
package com.zenvabex.accessibility.settings

class DocumentHistoryDisableController(
    private val clearSavedHistory: suspend () -> Unit,
    private val persistHistoryEnabled: suspend (Boolean) -> Unit,
) {
    suspend fun disable(): Result<Unit> =
        runCatching { clearSavedHistory() }
            .mapCatching { persistHistoryEnabled(false) }
}
