/*
 * Backs the session store with SharedPreferences. Booleans are read with a caller default and
 * written asynchronously via apply. Change observation forwards only changes to USER_EXITED_KEY,
 * and each change arrives as a call to the listener with no arguments.
 */
package com.zenvabex.accessibility.accessibility

import android.content.SharedPreferences

internal class SharedPreferencesWangNuniSessionStore(
    private val preferences: SharedPreferences,
) : WangNuniSessionStore {
    override fun readBoolean(
        key: String,
        defaultValue: Boolean,
    ): Boolean = preferences.getBoolean(key, defaultValue)

    override fun writeBoolean(
        key: String,
        value: Boolean,
    ) {
        preferences
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    override fun observeChanges(listener: () -> Unit): AutoCloseable {
        val preferenceListener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                when (key) {
                    USER_EXITED_KEY -> listener()
                }
            }
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        // Closing the returned handle unregisters the listener, so callers must keep the handle
        // for as long as they want notifications.
        return AutoCloseable { preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener) }
    }
}
