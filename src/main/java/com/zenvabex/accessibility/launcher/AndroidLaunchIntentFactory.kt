/*
 * Builds the intents for the dialer, the messaging app and the contacts list. Each is flagged to
 * start in a new task so the application-context port can launch it.
 */
package com.zenvabex.accessibility.launcher

import android.content.Intent
import android.provider.ContactsContract

internal object AndroidLaunchIntentFactory {
    fun dialer(): Intent = Intent(Intent.ACTION_DIAL).forApplicationContext()

    /**
     * The selector intent resolves to whichever app declares the messaging category rather than to
     * a fixed package.
     */
    fun messages(): Intent =
        Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING)
            .forApplicationContext()

    fun contacts(): Intent =
        Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI)
            .forApplicationContext()

    // Activities started from the application context need their own task.
    private fun Intent.forApplicationContext(): Intent = addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
