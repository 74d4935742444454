/*
 * Shared pieces for the store tests. They are a java.nio implementation of
 * DocumentSessionFileOperations that can throw part way through a save, an in-memory set of
 * granted URIs, and builders for a DocumentSessionFiles and a small ReadableDocument.
 * documentSessionFiles installs the host keystore before it creates the Keystore-backed MAC
 * provider.
 */
package com.zenvabex.accessibility.document

import com.zenvabex.accessibility.host.HostAndroidKeyStore
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardOpenOption.CREATE_NEW
import java.nio.file.StandardOpenOption.WRITE

/** Thrown by [PathDocumentSessionFileOperations.crashOnRename] to stop a save as a killed process would. */
class SimulatedCrash : Error()

/** The store's file operations through java.nio, where a save can be stopped part way. */
internal class PathDocumentSessionFileOperations : DocumentSessionFileOperations {
    /**
     * Called with the source of each directory rename before any move. Returning true makes
     * renameDirectoryNoFollow throw SimulatedCrash and leaves the source where it was.
     */
    var crashOnRename: ((File) -> Boolean)? = null

    /**
     * Resolves the components under the absolute base and creates any missing directories, without
     * checking for links.
     */
    override fun openRoot(trustedBase: File, components: List<String>): File =
        components.fold(trustedBase.absoluteFile) { parent, name -> File(parent, name) }.also { it.mkdirs() }

    /**
     * Succeeds when mkdir creates the directory, or when something already there is a real
     * directory rather than a link.
     */
    override fun createDirectoryNoFollow(parent: File, name: String): Boolean =
        File(parent, name).let { it.mkdir() || typeNoFollow(it) == DocumentPathType.DIRECTORY }

    override fun renameDirectoryNoFollow(source: File, destination: File): Boolean {
        if (crashOnRename?.invoke(source) == true) throw SimulatedCrash()
        // With ATOMIC_MOVE the rename happens whole or not at all. Any thrown failure is reported
        // as false.
        return runCatching { Files.move(source.toPath(), destination.toPath(), ATOMIC_MOVE) }.isSuccess
    }

    /**
     * CREATE_NEW fails on a name that already exists and NOFOLLOW_LINKS refuses a link. Both are
     * reported as false.
     */
    override fun writeNewRegularFileNoFollow(directory: File, name: String, bytes: ByteArray): Boolean =
        runCatching { Files.write(File(directory, name).toPath(), bytes, CREATE_NEW, WRITE, NOFOLLOW_LINKS) }.isSuccess

    /**
     * Returns null unless the name is itself a regular file, not a link to one.
     */
    override fun readRegularFileNoFollow(parent: File, name: String): ByteArray? =
        File(parent, name).takeIf { typeNoFollow(it) == DocumentPathType.REGULAR_FILE }?.readBytes()

    /**
     * A null listing becomes empty, and sorting by name gives the store a fixed order.
     */
    override fun listChildrenNoFollow(directory: File): List<File> = directory.listFiles().orEmpty().sortedBy { it.name }

    override fun lastModifiedNoFollow(target: File): Long? = target.takeIf { it.exists() }?.lastModified()

    override fun deleteEntryNoFollow(target: File): Boolean = target.deleteRecursively()

    /**
     * Links are classified first. Otherwise a link would reach OTHER, because NOFOLLOW_LINKS makes
     * the file and directory checks false for it.
     */
    override fun typeNoFollow(target: File): DocumentPathType = target.toPath().let { path ->
        when {
            Files.isSymbolicLink(path) -> DocumentPathType.REPARSE_POINT
            Files.isRegularFile(path, NOFOLLOW_LINKS) -> DocumentPathType.REGULAR_FILE
            Files.isDirectory(path, NOFOLLOW_LINKS) -> DocumentPathType.DIRECTORY
            !Files.exists(path, NOFOLLOW_LINKS) -> DocumentPathType.MISSING
            else -> DocumentPathType.OTHER
        }
    }

    override fun close() = Unit
}

/** Persisted read grants as the content resolver keeps them, by URI. */
class HeldGrants {
    /**
     * The grant callbacks in documentSessionFiles add and remove URIs here, and the tests assert
     * on its contents.
     */
    val uris = mutableSetOf<String>()
}

internal fun documentSessionFiles(
    filesDir: File,
    cacheDir: File,
    grants: HeldGrants = HeldGrants(),
    operations: DocumentSessionFileOperations = LocalDocumentSessionFileOperations(),
): DocumentSessionFiles {
    HostAndroidKeyStore.install()
    return DocumentSessionFiles(
        filesDir = filesDir,
        cacheDir = cacheDir,
        persistReadPermission = { uri, flags -> if (flags and 1 != 0) grants.uris += uri },
        releaseReadPermission = { uri, _ -> grants.uris -= uri },
        hasReadPermission = { uri, _ -> uri in grants.uris },
        operations = operations,
        macProvider = AndroidKeystoreDocumentMacProvider.create(),
    )
}

/**
 * Makes one page, one block and one sentence per text, each numbered by its position, with ids b0,
 * b1 and s0, s1 and so on.
 */
internal fun readableDocument(id: String, vararg pageTexts: String) = ReadableDocument(
    id = id,
    title = "제목 $id",
    pages = pageTexts.mapIndexed { index, text -> DocumentPage(index, listOf(DocumentBlock("b$index", text, text))) },
    sentences = pageTexts.mapIndexed { index, text -> DocumentSentence("s$index", text, text, index) },
)
