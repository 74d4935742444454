/*
 * Tracks the overlays of type T that this owner has attached, so a batch is attached together and
 * later removed together. attachAll refuses while anything is still owned. removeAll keeps only
 * the entries whose detach returned false or threw, so a later call retries just those.
 */
package com.zenvabex.accessibility.accessibility

/** Makes registration all-or-none and removes every owned overlay independently. */
internal class TouchReadSelectionAttachmentOwner<T : Any> {
    private val owned = mutableListOf<T>()

    val hasOwnedAttachments: Boolean
        get() = owned.isNotEmpty()

    fun attachAll(
        candidates: List<T>,
        attach: (T) -> Unit,
        detach: (T) -> Boolean,
    ): Boolean {
        // An empty batch counts as a failure, and any leftover entry blocks a new batch until
        // removeAll has emptied the list.
        if (owned.isNotEmpty() || candidates.isEmpty()) {
            return false
        }

        val attached = mutableListOf<T>()
        return try {
            candidates.forEach { candidate ->
                attach(candidate)
                attached += candidate
            }
            owned += attached
            true
        } catch (_: RuntimeException) {
            // Attempt every safe removal, then retain only the still-present views for retry.
            attached.forEach { candidate ->
                if (!safelyDetach(candidate, detach)) {
                    owned += candidate
                }
            }
            false
        }
    }

    fun removeAll(detach: (T) -> Boolean): Boolean {
        if (owned.isEmpty()) {
            return true
        }

        // Copying before clearing lets failed detaches be added back without changing the list
        // being iterated.
        val removing = owned.toList()
        owned.clear()
        removing.forEach { candidate ->
            if (!safelyDetach(candidate, detach)) {
                owned += candidate
            }
        }
        return owned.isEmpty()
    }

    private fun safelyDetach(
        candidate: T,
        detach: (T) -> Boolean,
    ): Boolean =
        try {
            detach(candidate)
        } catch (_: RuntimeException) {
            false
        }
}
