/*
 * Maps a launch target and a non-success result to the string resource shown on the failure
 * screen.
 */
package com.zenvabex.accessibility.ui.launcher

import com.zenvabex.accessibility.R
import com.zenvabex.accessibility.launcher.LaunchResult
import com.zenvabex.accessibility.launcher.LaunchTarget

data class LaunchFailureUi(val messageRes: Int) {
    companion object {
        fun from(target: LaunchTarget, result: LaunchResult): LaunchFailureUi {
            // Passing Success throws IllegalArgumentException, so callers must check the result
            // first.
            require(result != LaunchResult.Success)
            return LaunchFailureUi(
                when (target) {
                    // Only this target tells AppNotFound apart; every other failure result for it
                    // falls through to the generic failed message.
                    LaunchTarget.KakaoTalk ->
                        if (result == LaunchResult.AppNotFound) R.string.launch_kakao_not_found
                        else R.string.launch_kakao_failed

                    LaunchTarget.Dialer -> R.string.launch_dialer_failed
                    LaunchTarget.Messages -> R.string.launch_messages_failed
                    LaunchTarget.Contacts -> R.string.launch_contacts_failed
                },
            )
        }
    }
}
