package com.zenvabex.accessibility.tts

import android.content.Context

/**
 * The app, the service, the camera and the reader each build their Korean engine here. The engine
 * holds the application context, so it never keeps an Activity or Service alive.
 */
internal fun createKoreanSpeechEngine(context: Context): TtsEngine =
    AndroidTtsEngine(context.applicationContext)
