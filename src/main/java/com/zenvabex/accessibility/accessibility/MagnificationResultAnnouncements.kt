/*
 * Callback that receives magnification announcements; None ignores every announcement.
 */
package com.zenvabex.accessibility.accessibility

fun interface MagnificationResultAnnouncements {
    fun announce(announcement: MagnificationAnnouncement)

    companion object {
        val None = MagnificationResultAnnouncements { }
    }
}
