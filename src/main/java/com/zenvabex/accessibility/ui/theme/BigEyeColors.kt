/*
 * Gives each app feature and screen role a named color by aliasing the palette values defined
 * beside it.
 */
package com.zenvabex.accessibility.ui.theme

object BigEyeColors {
    val kakao = BigEyeKakaoBrown
    val phone = BigEyePhoneBlue
    val message = BigEyeMessageTeal
    val contacts = BigEyeContactsPurple
    val camera = BigEyeCameraBlue
    val reader = BigEyeReaderOrange
    val guardian = BigEyeGuardianGray
    val headerAccent = BigEyeSky
    val exit = BigEyeExitRed
}
