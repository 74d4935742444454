package com.zenvabex.accessibility.document

/**
 * Accepts one path component only, e.g. "a/b", "..", "" are rejected.
 */
fun String.isAndroidOwnedComponent(): Boolean =
    isNotEmpty() &&
        this != "." &&
        this != ".." &&
        !contains('\u0000') &&
        !contains('/')
