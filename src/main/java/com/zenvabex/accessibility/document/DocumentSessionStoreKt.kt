package com.zenvabex.accessibility.document

/**
 * Accepts one path component only, e.g. "a/b", "..", "" are rejected.
 */
fun isAndroidOwnedComponent(value: String): Boolean =
    value.isNotEmpty() &&
        value != "." &&
        value != ".." &&
        !value.contains('\u0000') &&
        !value.contains('/')
