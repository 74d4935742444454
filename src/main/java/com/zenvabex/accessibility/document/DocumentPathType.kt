/*
 * Classifies what a filesystem path points to, including missing paths and reparse points.
 */
package com.zenvabex.accessibility.document

enum class DocumentPathType { MISSING, REGULAR_FILE, DIRECTORY, REPARSE_POINT, OTHER }
