/*
 * Translates a LaunchTarget into the matching port call, then maps the port's outcome onto
 * LaunchResult.
 */
package com.zenvabex.accessibility.launcher

class DefaultAppLauncher(private val port: ActivityLaunchPort) : AppLauncher {
    override fun launch(target: LaunchTarget): LaunchResult {
        // Both when expressions are exhaustive over enums, so a new target or outcome fails
        // compilation until it is handled here.
        val outcome = when (target) {
            LaunchTarget.KakaoTalk -> port.openKakao(KAKAO_PACKAGE)
            LaunchTarget.Dialer -> port.openDialer()
            LaunchTarget.Messages -> port.openMessages()
            LaunchTarget.Contacts -> port.openContacts()
        }
        return when (outcome) {
            ActivityLaunchOutcome.Opened -> LaunchResult.Success
            ActivityLaunchOutcome.AppNotFound -> LaunchResult.AppNotFound
            ActivityLaunchOutcome.Failed -> LaunchResult.Failed
        }
    }

    private companion object {
        const val KAKAO_PACKAGE = "com.kakao.talk"
    }
}
