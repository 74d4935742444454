/*
 * Hands out one shared settings repository per process, backed by a preferences DataStore on the
 * application context. It is created lazily under a lock.
 */
package com.zenvabex.accessibility.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

object BigEyeSettingsProvider {
    /**
     * Volatile lets the unlocked first check see a repository stored by another thread inside the
     * lock.
     */
    @Volatile
    private var repository: SettingsRepository? = null

    fun repository(context: Context): SettingsRepository = repository
        ?: synchronized(this) {
            // The application context keeps the repository from holding onto a shorter-lived
            // context.
            repository ?: DataStoreSettingsRepository(
                context.applicationContext.bigEyeSettingsDataStore,
            ).also { repository = it }
        }
}

private const val SETTINGS_DATASTORE_NAME = "bigeye_user_settings"

internal val Context.bigEyeSettingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = SETTINGS_DATASTORE_NAME,
    corruptionHandler =
        ReplaceFileCorruptionHandler {
            // A corrupted settings file is replaced with empty preferences instead of failing
            // reads, so the stored values are lost.
            emptyPreferences()
        },
)
