package com.zenvabex.accessibility.settings

import android.content.Context

object BigEyeSettingsProvider {
    @Volatile
    private var repository: SettingsRepository? = null

    fun repository(context: Context): SettingsRepository = repository
        ?: synchronized(this) {
            repository ?: DataStoreSettingsRepository(
                context.applicationContext.bigEyeSettingsDataStore,
            ).also { repository = it }
        }
}
