/*
 * Supplies BoundedMessageProfile with the sanitizer and two fixed sets of view-id strings.
 */
package com.zenvabex.accessibility.readaloud

internal class GoogleMessagesReadableNodeProfile(sanitizer: ReadableTextSanitizer) : BoundedMessageProfile(
    sanitizer,
    setOf("/conversation_item", "/message_bubble"),
    setOf("/message_text", "/message"),
)
