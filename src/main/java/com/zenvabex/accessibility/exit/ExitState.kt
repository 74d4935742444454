/*
 * Closed set of exit states: idle, cleaning, announcing, navigating home and finished.
 */
package com.zenvabex.accessibility.exit

sealed interface ExitState {
    data object Idle : ExitState

    data object Cleaning : ExitState

    data object Announcing : ExitState

    data object NavigatingHome : ExitState

    data object Finished : ExitState
}
