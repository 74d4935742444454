package com.zenvabex.accessibility.readaloud

data class ReadableNodeSnapshot(
    val bounds: ScreenRect,
    val text: String? = null,
    val contentDescription: String? = null,
    val visible: Boolean = true,
    val password: Boolean = false,
    val editable: Boolean = false,
    val className: String? = null,
    val viewId: String? = null,
    val children: List<ReadableNodeSnapshot> = emptyList(),
)

/** True when this view id ends with one of the suffixes; a null id matches none. */
internal fun String?.endsWithAny(suffixes: Set<String>): Boolean =
    this != null && suffixes.any(::endsWith)
