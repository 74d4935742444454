/*
 * Keeps in app-private SharedPreferences whether camera permission was asked for before, so the
 * flag survives restarts; reads give false until the first write.
 */
package com.zenvabex.accessibility.camera

import android.content.Context
import androidx.core.content.edit

class SharedPreferencesCameraPermissionHistory(context: Context) : CameraPermissionHistory {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override var requestedBefore: Boolean
        get() = preferences.getBoolean(REQUESTED_KEY, false)
        set(value) {
            // The edit extension applies asynchronously by default, so this returns before the
            // value reaches disk.
            preferences.edit { putBoolean(REQUESTED_KEY, value) }
        }

    private companion object {
        const val PREFERENCES_NAME = "bigeye_camera_permission"
        const val REQUESTED_KEY = "camera_permission_requested"
    }
}
