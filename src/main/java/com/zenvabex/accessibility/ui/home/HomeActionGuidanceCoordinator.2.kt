package com.zenvabex.accessibility.ui.home

import com.zenvabex.accessibility.R

private const val ACTION_GUIDANCE_DELAY_MILLIS = 400L

/** Returns [error] when there is no failure yet, otherwise keeps this failure and suppresses [error] on it. */
private fun Throwable?.withFailure(error: Throwable): Throwable =
    this?.also { if (it !== error) it.addSuppressed(error) } ?: error

/**
 * The when has no else branch, so a new HomeAction will not compile until it is given a guidance
 * phrase string.
 */
fun HomeAction.guidancePhraseResource(): Int =
    when (this) {
        HomeAction.OpenMagnification -> R.string.guidance_open_magnification
        HomeAction.OpenKakao -> R.string.guidance_open_kakao
        HomeAction.OpenPhone -> R.string.guidance_open_phone
        HomeAction.OpenMessages -> R.string.guidance_open_messages
        HomeAction.OpenContacts -> R.string.guidance_open_contacts
        HomeAction.OpenCamera -> R.string.guidance_open_camera
        HomeAction.OpenReader -> R.string.guidance_open_reader
        HomeAction.OpenGuardianSettings -> R.string.guidance_open_guardian_settings
        HomeAction.Exit -> R.string.guidance_exit
    }
