@file:JvmName("DataStoreSettingsRepositoryKt")

package com.zenvabex.accessibility.settings

import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import com.zenvabex.accessibility.tts.SpeechRate

/**
 * Matches the exact constant name, case-sensitively. A null or unknown string, including one left
 * over from a renamed constant, yields the default.
 */
private inline fun <reified T : Enum<T>> String?.toEnumOr(default: T): T = this
    ?.let { raw -> enumValues<T>().firstOrNull { it.name == raw } }
    ?: default

/**
 * Each field falls back to its default on its own, so one missing or stale value never discards
 * the others.
 */
fun mapStoredSettings(values: StoredSettingsValues): UserSettings {
    val defaults = SettingsDefaults.userSettings
    return UserSettings(
        magnificationScale = values.magnificationScale.toEnumOr(defaults.magnificationScale),
        floatingButtonSize =
            values.floatingButtonSize.toEnumOr(defaults.floatingButtonSize),
        floatingButtonSide = values.floatingButtonSide.toEnumOr(defaults.floatingButtonSide),
        ocrTextSize = values.ocrTextSize.toEnumOr(defaults.ocrTextSize),
        speechRate = values.speechRate.toEnumOr(defaults.speechRate),
        showKakao = values.showKakao ?: defaults.showKakao,
        showPhone = values.showPhone ?: defaults.showPhone,
        showMessages = values.showMessages ?: defaults.showMessages,
        showContacts = values.showContacts ?: defaults.showContacts,
        showCamera = values.showCamera ?: defaults.showCamera,
        showReader = values.showReader ?: defaults.showReader,
        actionGuidanceEnabled =
            values.actionGuidanceEnabled ?: defaults.actionGuidanceEnabled,
        messageSpeechRate =
            values.messageSpeechRate.toEnumOr(defaults.messageSpeechRate),
        readerAutoStart = values.readerAutoStart ?: defaults.readerAutoStart,
        readerSpeechRate =
            values.readerSpeechRate.toEnumOr(defaults.readerSpeechRate),
        readerHistoryEnabled =
            values.readerHistoryEnabled ?: defaults.readerHistoryEnabled,
    )
}
