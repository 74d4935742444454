package com.zenvabex.accessibility.readaloud

/** True when this view id ends with one of the suffixes; a null id matches none. */
internal fun String?.endsWithAny(suffixes: Set<String>): Boolean =
    this != null && suffixes.any(::endsWith)
