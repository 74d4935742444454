@file:JvmName("TtsCoordinatorKt")

package com.zenvabex.accessibility.tts

/**
 * Android's setPitch treats 1.0 as unaltered pitch.
 */
private const val DEFAULT_KOREAN_PITCH = 1.0f
