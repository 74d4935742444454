/*
 * Provides file operations confined to owned storage roots. Each root is reached by opening
 * directory descriptors one component at a time and is then kept open in a map. Every other call
 * maps a File onto the longest matching root with rootFor. withDirectory then reopens each further
 * component relative to that descriptor through /proc/self/fd paths, and the work runs on the
 * final descriptor. openRoot must run before any path under that root can be used, and once close
 * has released every root, lookups are rejected by ensureOpen.
 */
package com.zenvabex.accessibility.document

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor

/**
 * A Linux fd-anchored file backend for owned document storage.
 *
 * Every operation acts relative to an already-open directory descriptor using
 * `O_NOFOLLOW` and names that must be valid owned components, so no path is
 * re-resolved between check and use.
 */
internal class LocalDocumentSessionFileOperations : DocumentSessionFileOperations {
    /**
     * Keyed by the normalized absolute root path; the map owns each descriptor, and insertion
     * order is the order close releases them in.
     */
    private val roots = linkedMapOf<String, AnchoredDirectory>()
    /**
     * Set only when every root has been closed, so a failed close can be retried.
     */
    private var closed = false

    /**
     * Example: base /b with components [docs, s1] creates /b/docs and /b/docs/s1 if needed,
     * anchors s1's descriptor and returns /b/docs/s1.
     */
    override fun openRoot(trustedBase: File, components: List<String>): File {
        ensureOpen()
        require(components.isNotEmpty() && components.all { it.isAndroidOwnedComponent() })
        var directory: AnchoredDirectory = AnchoredDirectory.open(trustedBase.absolutePath)
        try {
            for (component in components) {
                // The previous descriptor is closed only after the next one opens, so if openChild
                // throws, the catch below still holds and closes the last open one.
                val next = directory.openChild(component, create = true)
                directory.close()
                directory = next
            }
            // The anchored descriptor must be listable through /proc/self/fd.
            checkNotNull(File(directory.procPath).list()) {
                "Anchored /proc/self/fd directory access is unavailable"
            }
            var normalizedRoot = trustedBase.absoluteFile
            for (component in components) {
                normalizedRoot = File(normalizedRoot, component)
            }
            // Anchoring the same root again closes the older descriptor before replacing it.
            roots[normalizedRoot.absolutePath]?.close()
            roots[normalizedRoot.absolutePath] = directory
            return normalizedRoot
        } catch (error: Throwable) {
            directory.close()
            // Every failure, including the /proc check, surfaces as IllegalStateException with the
            // cause attached.
            throw IllegalStateException("Owned document root could not be anchored", error)
        }
    }

    override fun typeNoFollow(target: File): DocumentPathType {
        ensureOpen()
        return try {
            val rootMatch = rootFor(target)
            // The root has no anchored parent to lstat through, so it is inspected through its own
            // descriptor.
            if (rootMatch != null && target.absolutePath == rootMatch.first) {
                modeType(Os.fstat(rootMatch.second.descriptor).st_mode)
            } else {
                // lstat does not follow a final symlink, so links are reported as REPARSE_POINT
                // instead of as their targets.
                withParent(target) { parent, name ->
                    modeType(Os.lstat(parent.childPath(name)).st_mode)
                }
            }
        } catch (error: ErrnoException) {
            // Only ENOENT means MISSING; any other errno, or a path outside the roots or through a
            // non-directory, yields OTHER.
            if (error.errno == OsConstants.ENOENT) DocumentPathType.MISSING else DocumentPathType.OTHER
        } catch (_: IllegalStateException) {
            DocumentPathType.OTHER
        }
    }

    override fun listChildrenNoFollow(directory: File): List<File> =
        withDirectory(directory) { owned ->
            val names = File(owned.procPath).list()
                ?: error("Owned directory could not be listed safely")
            // Fail closed on any entry that is not a valid owned component.
            check(names.all { it.isAndroidOwnedComponent() }) {
                "Owned directory contains an unrepresentable entry"
            }
            // Sorting makes the listing order deterministic regardless of directory order.
            names.sorted().map { File(directory, it) }
        }

    /**
     * An existing directory counts as success, because openChild tolerates EEXIST and then
     * confirms the entry is a directory.
     */
    override fun createDirectoryNoFollow(parent: File, name: String): Boolean {
        ensureOpen()
        return try {
            require(name.isAndroidOwnedComponent())
            withDirectory(parent) { owned ->
                owned.openChild(name, create = true).close()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns null for a missing entry, for a symlink (O_NOFOLLOW gives ELOOP) or for a
     * non-regular file; other errno values propagate.
     */
    override fun readRegularFileNoFollow(parent: File, name: String): ByteArray? =
        try {
            require(name.isAndroidOwnedComponent())
            withDirectory(parent) { owned ->
                openParcel(
                    owned.childPath(name),
                    OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW,
                    0,
                ).use { fd ->
                    if (!OsConstants.S_ISREG(Os.fstat(fd.fileDescriptor).st_mode)) return@withDirectory null
                    val out = ByteArrayOutputStream()
                    // Example: a 20000-byte file with an 8192-byte buffer reads 8192, 8192 and
                    // 3616 bytes, and the next read returns 0 and ends the loop.
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = Os.read(fd.fileDescriptor, buffer, 0, buffer.size)
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                    }
                    out.toByteArray()
                }
            }
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ENOENT || error.errno == OsConstants.ELOOP) {
                null
            } else {
                throw error
            }
        }

    /**
     * Creates only a new file: O_CREAT with O_EXCL fails with EEXIST on any existing entry, which
     * is reported as false rather than overwritten.
     */
    override fun writeNewRegularFileNoFollow(
        directory: File,
        name: String,
        bytes: ByteArray,
    ): Boolean =
        try {
            require(name.isAndroidOwnedComponent())
            withDirectory(directory) { owned ->
                openParcel(
                    owned.childPath(name),
                    OsConstants.O_WRONLY or
                        OsConstants.O_CREAT or
                        OsConstants.O_EXCL or
                        OsConstants.O_NOFOLLOW,
                    FILE_MODE,
                ).use { fd ->
                    check(OsConstants.S_ISREG(Os.fstat(fd.fileDescriptor).st_mode))
                    var written = 0
                    // Os.write may write fewer bytes than asked; example: 10 bytes with a first
                    // write of 6 continue from offset 6 for the remaining 4.
                    while (written < bytes.size) {
                        written += Os.write(
                            fd.fileDescriptor,
                            bytes,
                            written,
                            bytes.size - written,
                        )
                    }
                    // The file's data is synced first, then the parent directory, so both the
                    // contents and the new directory entry reach storage.
                    Os.fsync(fd.fileDescriptor)
                }
                owned.sync()
            }
            true
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.EEXIST || error.errno == OsConstants.ELOOP) {
                false
            } else {
                throw error
            }
        }

    /**
     * Only renames within one parent: /r/a/old to /r/a/new proceeds, while /r/a/old to /r/b/new or
     * a path outside any root returns false.
     */
    override fun renameDirectoryNoFollow(source: File, destination: File): Boolean =
        try {
            val sourceRoot = rootFor(source)?.first ?: return false
            val targetRoot = rootFor(destination)?.first ?: return false
            if (sourceRoot != targetRoot ||
                source.parentFile?.absolutePath != destination.parentFile?.absolutePath
            ) {
                false
            } else {
                withDirectory(requireNotNull(source.parentFile)) { parent ->
                    require(source.name.isAndroidOwnedComponent() && destination.name.isAndroidOwnedComponent())
                    Os.rename(
                        parent.childPath(source.name),
                        parent.childPath(destination.name),
                    )
                    // Syncing the parent persists the changed directory entries.
                    parent.sync()
                }
                true
            }
        } catch (_: ErrnoException) {
            false
        }

    /**
     * A delete that raises no errno still fails if the entry can be seen afterwards.
     */
    override fun deleteEntryNoFollow(target: File): Boolean =
        try {
            deleteNoFollow(target)
            // Success means the entry is confirmed to be gone afterwards.
            typeNoFollow(target) == DocumentPathType.MISSING
        } catch (_: ErrnoException) {
            false
        }

    private fun deleteNoFollow(target: File) {
        withParent(target) { parent, name -> deleteChild(parent, name) }
    }

    /**
     * Removes depth-first: a child that opens as a directory is emptied recursively, then the
     * entry itself is removed.
     */
    private fun deleteChild(parent: AnchoredDirectory, name: String) {
        // Entries that cannot be opened as directories are removed directly.
        val child = try {
            parent.openChild(name, create = false)
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ENOENT) return
            // Any other errno, such as ELOOP for a symlink under O_NOFOLLOW, treats the entry as a
            // plain entry that is not descended into.
            null
        } catch (_: IllegalStateException) {
            null
        }
        child?.use { directory ->
            val children = File(directory.procPath).list()
                ?: error("Owned directory could not be listed safely")
            check(children.all { it.isAndroidOwnedComponent() }) {
                "Owned directory contains an unrepresentable entry"
            }
            // Children go before the parent so that the directory is empty when it is removed.
            children.sorted().forEach { deleteChild(directory, it) }
        }
        try {
            Os.remove(parent.childPath(name))
            parent.sync()
        } catch (error: ErrnoException) {
            // An entry that is already gone counts as deleted.
            if (error.errno != OsConstants.ENOENT) throw error
        }
    }

    override fun lastModifiedNoFollow(target: File): Long? =
        try {
            val rootMatch = rootFor(target)
            if (rootMatch != null && target.absolutePath == rootMatch.first) {
                // st_mtime is in seconds, so 5 becomes 5000 milliseconds.
                Os.fstat(rootMatch.second.descriptor).st_mtime * 1000L
            } else {
                withParent(target) { parent, name ->
                    Os.lstat(parent.childPath(name)).st_mtime * 1000L
                }
            }
        } catch (_: ErrnoException) {
            null
        }

    /**
     * The parent is anchored and the final name is passed separately, so callers can lstat, remove
     * or open it without following it.
     */
    private fun <T> withParent(target: File, block: (AnchoredDirectory, String) -> T): T {
        val parent = checkNotNull(target.parentFile) { "Owned path has no parent" }
        require(target.name.isAndroidOwnedComponent())
        return withDirectory(parent) { directory -> block(directory, target.name) }
    }

    /**
     * Example: with root /r, /r/a/b opens a and then b relative to the root descriptor, closes a
     * once b is open, runs block on b, then closes b.
     */
    private fun <T> withDirectory(directory: File, block: (AnchoredDirectory) -> T): T {
        val rootMatch = rootFor(directory) ?: error("Path is outside anchored owned storage")
        val root = rootMatch.second
        val relativePath = directory.absolutePath.removePrefix(rootMatch.first).trimStart(File.separatorChar)
        // The root descriptor is passed directly and is not closed here, because the roots map
        // owns it.
        if (relativePath.isEmpty()) return block(root)
        var current: AnchoredDirectory? = null
        try {
            for (component in relativePath.split(File.separatorChar).filter(String::isNotEmpty)) {
                require(component.isAndroidOwnedComponent())
                // Opening never creates here, so a missing component fails with ENOENT.
                val next: AnchoredDirectory = (current ?: root).openChild(component, create = false)
                current?.close()
                current = next
            }
            return block(requireNotNull(current))
        } finally {
            current?.close()
        }
    }

    /**
     * Picks the longest key so nested roots resolve to the innermost one; the separator check
     * keeps /r/ab from matching root /r.
     */
    private fun rootFor(target: File): Pair<String, AnchoredDirectory>? {
        ensureOpen()
        return roots.entries
            .filter {
                target.absolutePath == it.key ||
                    target.absolutePath.startsWith(it.key + File.separator)
            }
            .maxByOrNull { it.key.length }
            ?.let { it.key to it.value }
    }

    override fun close() {
        // Each root is removed from the map only once it closes; the first failure is thrown with
        // later ones suppressed, and unreleased roots stay for a retry.
        synchronized(this) {
            if (closed) return
            var failure: Throwable? = null
            val iterator = roots.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                try {
                    entry.value.close()
                    iterator.remove()
                } catch (error: Throwable) {
                    if (failure == null) failure = error else failure.addSuppressed(error)
                }
            }
            if (roots.isEmpty()) closed = true
            failure?.let { throw it }
        }
    }

    private fun ensureOpen() {
        check(!closed) { "Owned document file operations are closed" }
    }

    /**
     * Owns one directory descriptor, which is closed through the parcel that wraps it.
     */
    private class AnchoredDirectory private constructor(
        private val parcel: ParcelFileDescriptor,
    ) : Closeable {
        val descriptor: FileDescriptor get() = parcel.fileDescriptor
        /**
         * A path through the process's descriptor table, so names joined to it are looked up
         * inside this open directory, not by re-resolving its original path.
         */
        val procPath: String get() = "/proc/self/fd/${parcel.fd}"

        fun childPath(name: String): String {
            require(name.isAndroidOwnedComponent())
            return "$procPath/$name"
        }

        /**
         * With create, mkdir tolerates EEXIST and syncs this directory after a creation; the child
         * is then opened without following a final symlink and checked to be a directory.
         */
        fun openChild(name: String, create: Boolean): AnchoredDirectory {
            require(name.isAndroidOwnedComponent())
            if (create) {
                try {
                    Os.mkdir(childPath(name), DIRECTORY_MODE)
                    sync()
                } catch (error: ErrnoException) {
                    if (error.errno != OsConstants.EEXIST) throw error
                }
            }
            val child = open(childPath(name))
            if (!OsConstants.S_ISDIR(Os.fstat(child.descriptor).st_mode)) {
                child.close()
                error("Owned entry is not a directory")
            }
            return child
        }

        fun sync() = Os.fsync(descriptor)

        override fun close() = parcel.close()

        companion object {
            // O_NOFOLLOW here covers only the final component of an absolute path.
            fun open(path: String): AnchoredDirectory {
                val parcel = openParcel(path, OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW, 0)
                if (!OsConstants.S_ISDIR(Os.fstat(parcel.fileDescriptor).st_mode)) {
                    parcel.close()
                    error("Owned root is not a directory")
                }
                return AnchoredDirectory(parcel)
            }
        }
    }

    companion object {
        /**
         * Owner-only permissions: read, write and search for directories, read and write for
         * files.
         */
        private const val DIRECTORY_MODE = 448 // 0700
        private const val FILE_MODE = 384 // 0600

        /**
         * Links are checked first, because the mode comes from lstat or fstat, never from a
         * followed stat.
         */
        private fun modeType(mode: Int): DocumentPathType =
            when {
                OsConstants.S_ISLNK(mode) -> DocumentPathType.REPARSE_POINT
                OsConstants.S_ISREG(mode) -> DocumentPathType.REGULAR_FILE
                OsConstants.S_ISDIR(mode) -> DocumentPathType.DIRECTORY
                else -> DocumentPathType.OTHER
            }

        /**
         * The raw descriptor is closed in finally even if dup throws, so only the parcel's copy
         * stays open.
         */
        private fun openParcel(path: String, flags: Int, mode: Int): ParcelFileDescriptor {
            val fd = Os.open(path, flags, mode)
            try {
                // ParcelFileDescriptor.dup duplicates the descriptor; closing
                // the raw original leaves the duplicate open on the same inode.
                return ParcelFileDescriptor.dup(fd)
            } finally {
                Os.close(fd)
            }
        }
    }
}
