/*
 * Holds a launch stage that moves once from Splash to Home, either at once or after a suspending
 * wait that callers can swap out.
 */
package com.zenvabex.accessibility.ui.splash

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WangNuniSplashState(
    initialStage: LaunchStage = LaunchStage.Splash,
    private val delayMillis: suspend (Long) -> Unit = { delay(it) },
) {
    private val mutableStage = MutableStateFlow(initialStage)
    val stage: StateFlow<LaunchStage> = mutableStage.asStateFlow()

    suspend fun completeAfterDelay(
        durationMillis: Long = DEFAULT_DURATION_MILLIS,
    ): Boolean {
        require(durationMillis >= 0L) { "Splash duration must not be negative." }

        delayMillis(durationMillis)
        return complete()
    }

    fun complete(): Boolean {
        // The swap succeeds only while the stage is still Splash, so repeated or late calls return
        // false and leave Home as it is.
        return mutableStage.compareAndSet(LaunchStage.Splash, LaunchStage.Home)
    }

    companion object {
        /**
         * Three seconds, used when no duration is given.
         */
        const val DEFAULT_DURATION_MILLIS = 3_000L
    }
}
