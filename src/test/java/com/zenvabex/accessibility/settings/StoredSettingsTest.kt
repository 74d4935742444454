/*
 * Checks that mapStoredSettings turns raw stored values into UserSettings field by field, so one
 * unreadable value resets only its own field to the default. It also round-trips writes and reset
 * through DataStoreSettingsRepository backed by a file in a temporary folder.
 */
package com.zenvabex.accessibility.settings

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zenvabex.accessibility.readaloud.MessageSpeechRate
import com.zenvabex.accessibility.tts.SpeechRate
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StoredSettingsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun eachFieldFallsBackToItsDefaultOnItsOwn() {
        // All values absent map exactly to the defaults.
        assertEquals(SettingsDefaults.userSettings, mapStoredSettings(StoredSettingsValues()))
        val mapped = mapStoredSettings(
            StoredSettingsValues(
                magnificationScale = "X5",
                floatingButtonSize = "HUGE",
                floatingButtonSide = "LEFT",
                speechRate = "fast",
                showKakao = false,
                messageSpeechRate = "Slow",
                readerHistoryEnabled = false,
            ),
        )
        assertEquals(
            SettingsDefaults.userSettings.copy(
                magnificationScale = MagnificationScale.X5,
                floatingButtonSide = FloatingButtonSide.LEFT,
                showKakao = false,
                messageSpeechRate = MessageSpeechRate.Slow,
                readerHistoryEnabled = false,
            ),
            mapped,
        )
        // The lowercase "fast" is not accepted and falls back to Normal, while "Slow" does map to
        // MessageSpeechRate.Slow.
        assertEquals(SpeechRate.Normal, mapped.speechRate)
    }

    @Test
    fun writesAreReadBackAndResetRestoresTheDefaults() = runTest {
        val file = File(folder.root, "bigeye_user_settings.preferences_pb")
        // The DataStore runs in backgroundScope, which runTest cancels at the end, so the store
        // does not outlive the test.
        val repository = DataStoreSettingsRepository(PreferenceDataStoreFactory.create(scope = backgroundScope) { file })
        repository.setOcrTextSize(OcrTextSize.MAXIMUM)
        repository.setShowPhone(false)
        repository.setReaderSpeechRate(ReaderSpeechRate.VerySlow)
        // Each setter suspends until its write returns, so first() reads back all three changes.
        val written = repository.settings.first()
        assertEquals(
            SettingsDefaults.userSettings.copy(
                ocrTextSize = OcrTextSize.MAXIMUM,
                showPhone = false,
                readerSpeechRate = ReaderSpeechRate.VerySlow,
            ),
            written,
        )
        // After reset, every field including the three written ones reads as its default.
        repository.reset()
        assertEquals(SettingsDefaults.userSettings, repository.settings.first())
    }
}
