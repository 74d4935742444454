package com.zenvabex.accessibility.readaloud

enum class MessageSpeechRate(val rate: Float) {
    Slow(0.46f),
    Normal(MESSAGE_BASE_RATE),
    Fast(0.87f),
}

const val MESSAGE_BASE_RATE = 0.68f

/** Falls back to the base rate when the configured rate is not finite or not positive. */
fun MessageSpeechRate.validatedRate(): Float {
    return if (rate.isFinite() && rate > 0f) rate else MESSAGE_BASE_RATE
}
