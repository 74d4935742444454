@file:JvmName("WangNuniSessionGateKt")

package com.zenvabex.accessibility.accessibility

/**
 * Renaming either value loses previously saved exit state.
 */
internal const val SESSION_PREFERENCES_NAME = "wangnuni_session"
internal const val USER_EXITED_KEY = "wangnuni_user_exited"
