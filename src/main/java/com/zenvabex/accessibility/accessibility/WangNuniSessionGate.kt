/*
 * Persists one flag recording whether the user exited, stored in private shared preferences when
 * built from a Context. markLaunched clears the flag and markExited sets it. observe pushes the
 * current value immediately and again after any store change.
 */
package com.zenvabex.accessibility.accessibility

import android.content.Context

internal const val SESSION_PREFERENCES_NAME = "wangnuni_session"
internal const val USER_EXITED_KEY = "wangnuni_user_exited"

class WangNuniSessionGate(private val store: WangNuniSessionStore) {
    constructor(context: Context) : this(
        SharedPreferencesWangNuniSessionStore(
            context.applicationContext.getSharedPreferences(SESSION_PREFERENCES_NAME, Context.MODE_PRIVATE),
        ),
    )

    val isUserExited: Boolean
        get() = store.readBoolean(USER_EXITED_KEY, false)

    fun markLaunched() = store.writeBoolean(USER_EXITED_KEY, false)

    fun markExited() = store.writeBoolean(USER_EXITED_KEY, true)

    internal fun observe(listener: (Boolean) -> Unit): AutoCloseable {
        // Registers before the initial push so a change landing in between is still reported. Each
        // callback rereads the flag instead of relying on the event.
        val registration = store.observeChanges { listener(isUserExited) }
        listener(isUserExited)
        return registration
    }
}
