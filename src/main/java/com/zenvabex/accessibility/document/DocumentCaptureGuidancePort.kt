/*
 * Speaks a message to the user for hints and capture announcements.
 */
package com.zenvabex.accessibility.document

interface DocumentCaptureGuidancePort {
    fun announce(message: String)
}
