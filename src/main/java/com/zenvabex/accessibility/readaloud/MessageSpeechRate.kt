package com.zenvabex.accessibility.readaloud

enum class MessageSpeechRate(val rate: Float) {
    Slow(0.46f),
    Normal(0.68f),
    Fast(0.87f),
}
