/*
 * Persists user accessibility settings in a Jetpack DataStore of preferences and exposes them as a
 * stream of UserSettings. Each setter writes one key in its own edit transaction. Enum values are
 * stored by constant name and booleans as raw values. Reads go from the DataStore flow through
 * mapPreferences into StoredSettingsValues, and then through mapStoredSettings. There, any missing
 * or unrecognised value falls back to SettingsDefaults.userSettings field by field.
 */
package com.zenvabex.accessibility.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import com.zenvabex.accessibility.tts.SpeechRate

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * Jetpack DataStore 구현체.
 */
class DataStoreSettingsRepository(
    private val dataStore: DataStore<Preferences>,
) : SettingsRepository {

    /**
     * Every emission from DataStore is mapped again, so collectors see each committed edit. The
     * catch sits before map, so only read failures from DataStore are handled. An IOException
     * becomes empty preferences, which maps to all defaults. Any other exception, including one
     * thrown while mapping, reaches the collector.
     */
    override val settings: Flow<UserSettings> =
        dataStore.data
            .catch { exception ->
                // I/O 오류는 빈 preferences 로 fallback.
                if (exception is IOException) emit(emptyPreferences()) else throw exception
            }
            .map { prefs -> mapPreferences(prefs) }

    /**
     * Enum setters store value.name, and the read side matches that exact string. Renaming an enum
     * constant therefore makes an already stored value read back as the default.
     */
    override suspend fun setMagnificationScale(value: MagnificationScale) {
        dataStore.edit { it[Keys.magnificationScale] = value.name }
    }

    override suspend fun setFloatingButtonSize(value: FloatingButtonSize) {
        dataStore.edit { it[Keys.floatingButtonSize] = value.name }
    }

    override suspend fun setFloatingButtonSide(value: FloatingButtonSide) {
        dataStore.edit { it[Keys.floatingButtonSide] = value.name }
    }

    override suspend fun setOcrTextSize(value: OcrTextSize) {
        dataStore.edit { it[Keys.ocrTextSize] = value.name }
    }

    override suspend fun setSpeechRate(value: SpeechRate) {
        dataStore.edit { it[Keys.speechRate] = value.name }
    }

    override suspend fun setMessageSpeechRate(value: MessageSpeechRate) {
        dataStore.edit { it[Keys.messageSpeechRate] = value.name }
    }

    /**
     * Boolean setters store the value as given. A key that was never written reads as null, and
     * mapStoredSettings replaces it with the default. So writing the default value and never
     * writing the key read back the same.
     */
    override suspend fun setShowKakao(value: Boolean) {
        dataStore.edit { it[Keys.showKakao] = value }
    }

    override suspend fun setShowPhone(value: Boolean) {
        dataStore.edit { it[Keys.showPhone] = value }
    }

    override suspend fun setShowMessages(value: Boolean) {
        dataStore.edit { it[Keys.showMessages] = value }
    }

    override suspend fun setShowContacts(value: Boolean) {
        dataStore.edit { it[Keys.showContacts] = value }
    }

    override suspend fun setShowCamera(value: Boolean) {
        dataStore.edit { it[Keys.showCamera] = value }
    }

    override suspend fun setShowReader(value: Boolean) {
        dataStore.edit { it[Keys.showReader] = value }
    }

    override suspend fun setActionGuidanceEnabled(value: Boolean) {
        dataStore.edit { it[Keys.actionGuidanceEnabled] = value }
    }

    override suspend fun setReaderAutoStart(value: Boolean) {
        dataStore.edit { it[Keys.readerAutoStart] = value }
    }

    override suspend fun setReaderSpeechRate(value: ReaderSpeechRate) {
        dataStore.edit { it[Keys.readerSpeechRate] = value.name }
    }

    override suspend fun setReaderHistoryEnabled(value: Boolean) {
        dataStore.edit { it[Keys.readerHistoryEnabled] = value }
    }

    /**
     * Removes every key in this DataStore, not only the ones listed in Keys. The next emission of
     * settings then carries SettingsDefaults.userSettings in full.
     */
    override suspend fun reset() {
        dataStore.edit { it.clear() }
    }

    /** 저장된 원시 값을 모아 [UserSettings] 로 변환. */
    private fun mapPreferences(preferences: Preferences): UserSettings {
        // The arguments are positional, so their order must match the parameter order of
        // StoredSettingsValues. Several neighbours share a type (String? or Boolean?), so swapping
        // two of them still compiles but crosses the values. Note that messageSpeechRate comes
        // after actionGuidanceEnabled, not next to speechRate.
        val values = StoredSettingsValues(
            preferences[Keys.magnificationScale],
            preferences[Keys.floatingButtonSize],
            preferences[Keys.floatingButtonSide],
            preferences[Keys.ocrTextSize],
            preferences[Keys.speechRate],
            preferences[Keys.showKakao],
            preferences[Keys.showPhone],
            preferences[Keys.showMessages],
            preferences[Keys.showContacts],
            preferences[Keys.showCamera],
            preferences[Keys.showReader],
            preferences[Keys.actionGuidanceEnabled],
            preferences[Keys.messageSpeechRate],
            preferences[Keys.readerAutoStart],
            preferences[Keys.readerSpeechRate],
            preferences[Keys.readerHistoryEnabled],
        )
        return mapStoredSettings(values)
    }

    /**
     * These name strings are the identifiers persisted on disk. Changing one orphans the stored
     * value, and that setting reads as its default. Each key's type must match what its setter
     * writes.
     */
    private object Keys {
        val magnificationScale = stringPreferencesKey("magnification_scale")
        val floatingButtonSize = stringPreferencesKey("floating_button_size")
        val floatingButtonSide = stringPreferencesKey("floating_button_side")
        val ocrTextSize = stringPreferencesKey("ocr_text_size")
        val speechRate = stringPreferencesKey("speech_rate")
        val showKakao = booleanPreferencesKey("show_kakao")
        val showPhone = booleanPreferencesKey("show_phone")
        val showMessages = booleanPreferencesKey("show_messages")
        val showContacts = booleanPreferencesKey("show_contacts")
        val showCamera = booleanPreferencesKey("show_camera")
        val showReader = booleanPreferencesKey("show_reader")
        val actionGuidanceEnabled = booleanPreferencesKey("action_guidance_enabled")
        val messageSpeechRate = stringPreferencesKey("message_speech_rate")
        val readerAutoStart = booleanPreferencesKey("reader_auto_start")
        val readerSpeechRate = stringPreferencesKey("reader_speech_rate")
        val readerHistoryEnabled = booleanPreferencesKey("reader_history_enabled")
    }
}

/**
 * Null gives the default. A non-null string is compared case-sensitively against the constant
 * names. For example, "large" or a removed constant name also gives the default, with no exception
 * thrown, unlike enumValueOf.
 */
private inline fun <reified T : Enum<T>> String?.toEnumOr(default: T): T = this
    ?.let { raw -> enumValues<T>().firstOrNull { it.name == raw } }
    ?: default

/**
 * Each field falls back on its own. If only show_phone=false is stored, the result equals the
 * defaults except that showPhone is false.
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
