/*
 * Passes fixed container and label suffix sets, with the sanitizer, to BoundedMessageProfile.
 */
package com.zenvabex.accessibility.readaloud

internal class SamsungMessagesReadableNodeProfile(sanitizer: ReadableTextSanitizer) :
    BoundedMessageProfile(
        sanitizer = sanitizer,
        containerSuffixes = setOf("/conversation_item", "/message_bubble"),
        labelSuffixes = setOf("/message_text", "/message"),
    )
