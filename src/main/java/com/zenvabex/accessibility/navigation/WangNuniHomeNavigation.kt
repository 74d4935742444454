/*
 * Builds an intent that restarts MainActivity in a fresh task marked to open on home. It also
 * reads that mark back to choose the start route.
 */
package com.zenvabex.accessibility.navigation

import android.content.Context
import android.content.Intent

import com.zenvabex.accessibility.MainActivity

const val EXTRA_OPEN_WANGNUNI_HOME =
    "com.zenvabex.accessibility.extra.OPEN_WANGNUNI_HOME"

fun createWangNuniHomeIntent(context: Context): Intent = Intent(Intent.ACTION_MAIN)
    .setClass(context, MainActivity::class.java)
    .addCategory(Intent.CATEGORY_LAUNCHER)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    .putExtra(EXTRA_OPEN_WANGNUNI_HOME, true)

/**
 * A null intent, or a missing or false extra, falls back to the splash route. Only an explicit
 * true skips it.
 */
internal fun wangNuniStartDestination(intent: Intent?): String = if (
    intent?.getBooleanExtra(EXTRA_OPEN_WANGNUNI_HOME, false) == true
) {
    BigEyeDestination.Home.route
} else {
    BigEyeDestination.Splash.route
}
