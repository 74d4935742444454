/*
 * The shadows send libcore.io.Linux calls and ParcelFileDescriptor.dup to HostDescriptors, which
 * maps each descriptor number to the JVM FileChannel it opened and the options used. Every
 * file-system call runs inside errno, which turns a java.nio exception into the ErrnoException
 * code a device would raise. A descriptor must first come from HostLinux.open; read, write, fsync
 * and dup on any other number fail with EBADF. close drops the map entry, and dup reopens the
 * original's /proc/self/fd path, so both numbers reach the same file.
 */
package com.zenvabex.accessibility.host

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.FileDescriptor
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import org.robolectric.util.ReflectionHelpers

/**
 * Test stand-in for the device's file system under android.system.Os, for the saved-documents
 * store: Robolectric's own shadows open no directory, write nothing, ignore O_EXCL and O_NOFOLLOW,
 * rename and remove nothing, and dup a descriptor by copying its file. These hand each call to a
 * real descriptor of the JVM, so /proc/self/fd paths resolve as on a device. The surefire argLine
 * opens java.io and sun.nio.ch for the descriptor numbers.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostLinux : ShadowLinux() {
    /**
     * The mode argument is not used. Only the flags shape the open, in HostDescriptors.open.
     */
    @Implementation
    public override fun open(path: String, flags: Int, mode: Int): FileDescriptor = HostDescriptors.open(Path.of(path), flags)

    @Implementation
    fun close(fd: FileDescriptor) = HostDescriptors.close(fd)

    /**
     * Stats the /proc/self/fd link of the descriptor with links followed, so the result describes
     * the open file itself.
     */
    @Implementation
    public override fun fstat(fd: FileDescriptor): StructStat = stat(HostDescriptors.procPath(fd))

    /**
     * NOFOLLOW_LINKS makes a symbolic link report its own attributes, not those of its target.
     */
    @Implementation
    public override fun lstat(path: String): StructStat = stat(Path.of(path), LinkOption.NOFOLLOW_LINKS)

    @Implementation
    override fun mkdir(path: String, mode: Int) {
        // An existing entry maps to EEXIST and a missing parent to ENOENT.
        errno("mkdir") { Files.createDirectory(Path.of(path)) }
    }

    @Implementation
    fun rename(oldPath: String, newPath: String) {
        // With ATOMIC_MOVE, the entry is either moved in one step or not at all.
        errno("rename") { Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE) }
    }

    @Implementation
    fun remove(path: String) {
        // Files.delete removes a file or an empty directory. A non-empty directory maps to
        // ENOTEMPTY.
        errno("remove") { Files.delete(Path.of(path)) }
    }

    /**
     * FileChannel.read returns -1 at end of stream. coerceAtLeast(0) turns that into 0, which is
     * how read(2) reports end of file.
     */
    @Implementation
    fun read(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int =
        errno("read") { HostDescriptors.channel(fd).read(ByteBuffer.wrap(bytes, byteOffset, byteCount)).coerceAtLeast(0) }

    @Implementation
    fun write(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int): Int =
        errno("write") { HostDescriptors.channel(fd).write(ByteBuffer.wrap(bytes, byteOffset, byteCount)) }

    @Implementation
    fun fsync(fd: FileDescriptor) {
        // force(true) flushes the file's metadata as well as its content.
        errno("fsync") { HostDescriptors.channel(fd).force(true) }
    }

    /**
     * Reads the "unix" attribute view and casts each value to the type that StructStat's
     * constructor takes.
     */
    private fun stat(path: Path, vararg options: LinkOption): StructStat = errno("stat") {
        val attributes = Files.readAttributes(path, "unix:*", *options)
        // Whole seconds, with milliseconds truncated: 1500 ms gives 1.
        fun seconds(name: String) = (attributes.getValue(name) as FileTime).toMillis() / 1000L
        // The block size is fixed at 4096 and the block count at 0, whatever the file holds.
        StructStat(
            attributes.getValue("dev") as Long, attributes.getValue("ino") as Long, attributes.getValue("mode") as Int,
            (attributes.getValue("nlink") as Int).toLong(), attributes.getValue("uid") as Int,
            attributes.getValue("gid") as Int, attributes.getValue("rdev") as Long, attributes.getValue("size") as Long,
            seconds("lastAccessTime"), seconds("lastModifiedTime"), seconds("ctime"), 4096L, 0L,
        )
    }
}

/** Duplicates the store's descriptors through [HostLinux] instead of copying their files. */
@Implements(ParcelFileDescriptor::class)
class HostParcelFileDescriptor {
    companion object {
        @JvmStatic
        @Implementation
        fun dup(orig: FileDescriptor): ParcelFileDescriptor = ParcelFileDescriptor(HostDescriptors.dup(orig))
    }
}

/** The JVM's own descriptors that [HostLinux] opened, by number. */
private object HostDescriptors {
    /**
     * The options are kept so that dup can reopen the file with the same access mode.
     */
    private class Open(val channel: FileChannel, val options: Set<OpenOption>)

    private val opened = ConcurrentHashMap<Int, Open>()

    /**
     * Reads the private int field "fd" of FileDescriptor by reflection. This number is the map
     * key.
     */
    fun number(fd: FileDescriptor): Int = ReflectionHelpers.getField(fd, "fd")

    fun owns(fd: FileDescriptor) = opened.containsKey(number(fd))

    fun channel(fd: FileDescriptor): FileChannel =
        opened[number(fd)]?.channel ?: throw ErrnoException("channel", OsConstants.EBADF)

    /**
     * On Linux, this /proc entry is a link to whatever the descriptor has open.
     */
    fun procPath(fd: FileDescriptor): Path = Path.of("/proc/self/fd/${number(fd)}")

    fun open(path: Path, flags: Int): FileDescriptor {
        /**
         * Infix "and" binds tighter than "!=", so this tests the O_NOFOLLOW bit.
         */
        val noFollow = flags and OsConstants.O_NOFOLLOW != 0
        /**
         * The link is refused before opening, with ELOOP, as open(2) does when given O_NOFOLLOW.
         */
        if (noFollow && Files.isSymbolicLink(path)) throw ErrnoException("open", OsConstants.ELOOP)
        val options = mutableSetOf<OpenOption>()
        /**
         * Any access mode other than read-only or write-only, which covers O_RDWR, opens for both
         * reading and writing.
         */
        when (flags and OsConstants.O_ACCMODE) {
            OsConstants.O_RDONLY -> options += StandardOpenOption.READ
            OsConstants.O_WRONLY -> options += StandardOpenOption.WRITE
            else -> options += listOf(StandardOpenOption.READ, StandardOpenOption.WRITE)
        }
        if (flags and OsConstants.O_CREAT != 0) {
            // O_CREAT with O_EXCL becomes CREATE_NEW, so an existing file raises
            // FileAlreadyExistsException, which maps to EEXIST.
            options += if (flags and OsConstants.O_EXCL != 0) StandardOpenOption.CREATE_NEW else StandardOpenOption.CREATE
        }
        if (noFollow) options += LinkOption.NOFOLLOW_LINKS
        return register(errno("open") { FileChannel.open(path, options) }, options)
    }

    fun dup(orig: FileDescriptor): FileDescriptor {
        val original = opened[number(orig)] ?: throw ErrnoException("dup", OsConstants.EBADF)
        // Reopening /proc/self/fd/N reaches the same file or directory without resolving its path.
        val options = original.options - setOf(StandardOpenOption.CREATE, StandardOpenOption.CREATE_NEW, LinkOption.NOFOLLOW_LINKS)
        // CREATE and CREATE_NEW are dropped because the file already exists. NOFOLLOW_LINKS is
        // dropped because the /proc entry is itself a link that must be followed.
        return register(errno("dup") { FileChannel.open(procPath(orig), options) }, options)
    }

    fun close(fd: FileDescriptor) {
        // An unknown number is ignored, so closing twice does nothing the second time.
        opened.remove(number(fd))?.channel?.close()
    }

    private fun register(channel: FileChannel, options: Set<OpenOption>): FileDescriptor {
        // The channel's own FileDescriptor is what the caller gets, so its number matches the key
        // stored here.
        val fd: FileDescriptor = ReflectionHelpers.getField(channel, "fd")
        opened[number(fd)] = Open(channel, options)
        return fd
    }
}

/** Runs [block], reporting the file system's refusal as the errno a device would give. */
private fun <T> errno(call: String, block: () -> T): T =
    try {
        block()
    } catch (error: NoSuchFileException) {
        throw ErrnoException(call, OsConstants.ENOENT)
    } catch (error: FileAlreadyExistsException) {
        throw ErrnoException(call, OsConstants.EEXIST)
    } catch (error: DirectoryNotEmptyException) {
        throw ErrnoException(call, OsConstants.ENOTEMPTY)
    } catch (error: FileSystemException) {
        // This catch comes last because the three exceptions above are subclasses of
        // FileSystemException. A reason naming symbolic links maps to ELOOP, and any other reason
        // to EIO.
        throw ErrnoException(call, if (error.reason?.contains("symbolic links") == true) OsConstants.ELOOP else OsConstants.EIO)
    }
