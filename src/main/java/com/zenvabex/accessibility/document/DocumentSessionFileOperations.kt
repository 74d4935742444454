/*
 * Declares the file-system primitives a document session uses. Each name says it works without
 * following symbolic links. The interface extends Closeable, so whoever creates an implementation
 * should close it when done.
 */
package com.zenvabex.accessibility.document

import java.io.Closeable
import java.io.File

internal interface DocumentSessionFileOperations : Closeable {
    fun openRoot(trustedBase: File, components: List<String>): File
    fun createDirectoryNoFollow(parent: File, name: String): Boolean
    fun renameDirectoryNoFollow(source: File, destination: File): Boolean
    /**
     * The whole file content is passed as one byte array, and success is reported as a Boolean.
     */
    fun writeNewRegularFileNoFollow(directory: File, name: String, bytes: ByteArray): Boolean
    fun readRegularFileNoFollow(parent: File, name: String): ByteArray?

    fun listChildrenNoFollow(directory: File): List<File>
    fun lastModifiedNoFollow(target: File): Long?
    fun deleteEntryNoFollow(target: File): Boolean
    fun typeNoFollow(target: File): DocumentPathType
}
