/*
 * Gathers what a document session needs from its host: the files and cache directories, callbacks
 * that persist, release or check URI read permissions, file operations and a MAC provider. It
 * exposes each of these through a short internal method.
 */
package com.zenvabex.accessibility.document

import java.io.File

internal class DocumentSessionFiles(
    val filesDir: File,
    val cacheDir: File,
    private val persistReadPermission: (String, Int) -> Unit = { _, _ -> },
    private val releaseReadPermission: (String, Int) -> Unit = { _, _ -> },
    private val hasReadPermission: (String, Int) -> Boolean = { _, _ -> false },
    internal val operations: DocumentSessionFileOperations = LocalDocumentSessionFileOperations(),
    private val macProvider: DocumentMacProvider
) {
    // Unless the constructor gets callbacks, persist and release do nothing and has returns false.
    internal fun persist(uri: String, flags: Int) = persistReadPermission(uri, flags)
    internal fun release(uri: String, flags: Int) = releaseReadPermission(uri, flags)
    internal fun has(uri: String, flags: Int): Boolean = hasReadPermission(uri, flags)
    // Goes straight to macProvider, which has no default and must be passed in.
    internal fun authenticate(canonical: ByteArray): ByteArray = macProvider.authenticate(canonical)
}
