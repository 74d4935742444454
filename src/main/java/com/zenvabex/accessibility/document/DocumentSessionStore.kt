/*
 * Keeps the local files behind opened documents. Temporary session directories live under the
 * cache directory. Saved documents live under filesDir, one directory per document named by the
 * SHA-256 hex of its id, each holding an authenticated record, the generated text and a two-slot
 * progress file. A save builds a staging directory, optionally persists a content-URI read grant,
 * moves any previous version to a backup and renames staging into place; a grant journal records
 * whether the grant was newly acquired or shared, so recovery passes at startup and before saves
 * and clears can roll back and release only grants no other live entry still uses. Deletion is
 * two-phase through a deletion-state marker, and legacy unauthenticated records are rewritten into
 * a neutralized authenticated form when read with migration enabled. Every public method runs
 * under one lock per absolute filesDir path and fails once close has been requested.
 */
package com.zenvabex.accessibility.document

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * Owns the local file lifecycle for opened documents.
 */
internal class DocumentSessionStore(
    private val files: DocumentSessionFiles,
    private val clock: DocumentClock = DocumentClock { System.currentTimeMillis() },
    private val temporarySessionLifetimeMillis: Long =
        DEFAULT_TEMPORARY_SESSION_LIFETIME_MILLIS,
    private val maxSavedDocuments: Int = DEFAULT_MAX_SAVED_DOCUMENTS,
) : Closeable {
    // For hasReadPermission, with the read bit set a matching persisted grant must include read.
    // With flags 0, any persisted grant for the URI counts.
    constructor(
        context: Context,
        clock: DocumentClock = DocumentClock { System.currentTimeMillis() },
        temporarySessionLifetimeMillis: Long =
            DEFAULT_TEMPORARY_SESSION_LIFETIME_MILLIS,
        maxSavedDocuments: Int = DEFAULT_MAX_SAVED_DOCUMENTS,
    ) : this(
        files = DocumentSessionFiles(
            filesDir = context.filesDir,
            cacheDir = context.cacheDir,
            persistReadPermission = { uri, flags ->
                context.contentResolver.takePersistableUriPermission(
                    Uri.parse(uri),
                    flags,
                )
            },
            releaseReadPermission = { uri, flags ->
                context.contentResolver.releasePersistableUriPermission(
                    Uri.parse(uri),
                    flags,
                )
            },
            hasReadPermission = { uri, flags ->
                val parsed = Uri.parse(uri)
                context.contentResolver.persistedUriPermissions.any { permission ->
                    // Bit 1 requests read access.
                    permission.uri == parsed && ((flags and 1) == 0 || permission.isReadPermission)
                }
            },
            macProvider = AndroidKeystoreDocumentMacProvider.create(),
        ),
        clock = clock,
        temporarySessionLifetimeMillis = temporarySessionLifetimeMillis,
        maxSavedDocuments = maxSavedDocuments,
    )

    // closeRequested flips before the operations are closed, so ensureOpen rejects every later
    // public call even if that close throws; closed only becomes true after a successful close, so
    // a repeated close() tries again after a failed one.
    private var closeRequested = false
    private var closed = false
    // Instances over the same absolute filesDir path share one lock object from PROCESS_LOCKS, so
    // two stores created in one process for the same storage serialize their work instead of
    // interleaving on the same directories.
    private val lock = processLockFor(files.filesDir)
    // savedRoot holds one directory per saved document plus transaction directories with the -new
    // and -backup suffixes; temporaryRoot holds one directory per temporary session.
    private val savedRoot: File
    private val temporaryRoot: File

    init {
        // Both limits must be positive: a zero lifetime would expire every session immediately and
        // a zero maximum would make enforceRetention delete every entry, including the one just
        // saved.
        require(temporarySessionLifetimeMillis > 0) { "temporarySessionLifetimeMillis must be positive" }
        require(maxSavedDocuments > 0) { "maxSavedDocuments must be positive" }
        try {
            // Each root is obtained through files.operations and then must report DIRECTORY from
            // typeNoFollow below, before any listing or deletion runs inside it.
            savedRoot =
                files.operations.openRoot(
                    files.filesDir,
                    listOf("document_reader", "saved"),
                )
            temporaryRoot =
                files.operations.openRoot(
                    files.cacheDir,
                    listOf("document_reader"),
                )
            require(files.operations.typeNoFollow(savedRoot) == DocumentPathType.DIRECTORY) {
                "Saved document root is not an owned directory"
            }
            require(files.operations.typeNoFollow(temporaryRoot) == DocumentPathType.DIRECTORY) {
                "Temporary document root is not an owned directory"
            }
            // Startup recovery runs in this order: interrupted transactions are restored or rolled
            // back, then entries marked for deletion are finished, then anything neither live nor
            // transactional is removed. All three run in non-throwing mode, so one stuck entry is
            // left for a later retry instead of stopping the store from opening.
            synchronized(lock) {
                recoverTransactions(throwOnCleanupFailure = false)
                retryPendingDeletions(throwOnFailure = false)
                cleanupUnknownOwnedArtifacts(throwOnFailure = false)
            }
        } catch (error: Throwable) {
            // Any failure during setup, including a failed require on the root types, closes the
            // file operations before rethrowing, because no store instance is handed back that
            // could close them later.
            files.operations.close()
            throw error
        }
    }

    // Lists a root and checks that each child's absolute parent is exactly that root; a listing
    // that yields an entry from anywhere else throws instead of letting later deletes act outside
    // owned storage.
    private fun childrenNoFollow(root: File): List<File> {
        val children = files.operations.listChildrenNoFollow(root)
        check(children.all { it.absoluteFile.parentFile == root.absoluteFile }) {
            "Owned directory listing escaped its anchored root"
        }
        return children
    }

    // Reports the type of a direct child of root without following it; a nested path or one
    // outside the root fails the require.
    private fun ownedTypeNoFollow(target: File, root: File): DocumentPathType {
        require(target.absoluteFile.parentFile == root.absoluteFile) {
            "Path is outside owned storage"
        }
        return files.operations.typeNoFollow(target)
    }

    // Two-level check for files inside an entry: directory must be a direct child of root and
    // currently a directory, and child must be a direct child of directory. root defaults to
    // savedRoot; temporary-session writes pass temporaryRoot.
    private fun nestedTypeNoFollow(directory: File, child: File, root: File = savedRoot): DocumentPathType {
        require(
            ownedTypeNoFollow(directory, root) == DocumentPathType.DIRECTORY,
        ) { "Owned document entry is not a directory" }
        require(child.absoluteFile.parentFile == directory.absoluteFile) {
            "Path is outside owned document entry"
        }
        return files.operations.typeNoFollow(child)
    }

    // Closing runs under the shared lock, so it waits for an in-flight operation on this store or
    // on another instance over the same filesDir.
    override fun close() = synchronized(lock) {
        if (!closed) {
            closeRequested = true
            files.operations.close()
            closed = true
        }
    }

    // Checks closeRequested rather than closed, so a close whose underlying operation threw still
    // blocks further use.
    private fun ensureOpen() {
        check(!closeRequested) { "Document session store is closed" }
    }

    // Creates the session directory under temporaryRoot and stamps it with the clock time. The
    // sessionId is hashed, so the same id always maps to the same directory, which
    // closeTemporarySession and save look up again.
    fun startTemporarySession(sessionId: String): File = synchronized(lock) {
        ensureOpen()
        require(sessionId.isNotBlank()) { "sessionId cannot be blank" }
        val directory = File(temporaryRoot, sessionId.storageName())
        require(files.operations.createDirectoryNoFollow(temporaryRoot, directory.name)) {
            "Temporary session path could not be created"
        }
        require(
            ownedTypeNoFollow(directory, temporaryRoot) == DocumentPathType.DIRECTORY,
        ) {
            "Temporary session path is not an owned directory"
        }
        // This stamp is what cleanupExpiredTemporarySessions measures age from; a directory
        // without a readable stamp is judged by its last-modified time instead.
        writeTemporaryLong(directory, clock.nowMillis())
        directory
    }

    // Deletes each session directory whose age reached the lifetime. Age comes from the
    // .created-at stamp, else last-modified time, else the current time, which gives age 0 so the
    // directory survives this pass. Example with the default 86,400,000 ms: created at 1,000 and
    // now 86,401,000 gives exactly 86,400,000, which is >= the lifetime, so it is deleted; one
    // millisecond earlier it stays. Non-directory children are left alone.
    fun cleanupExpiredTemporarySessions() = synchronized(lock) {
        ensureOpen()
        val currentTime = clock.nowMillis()
        childrenNoFollow(temporaryRoot)
            .filter {
                ownedTypeNoFollow(it, temporaryRoot) == DocumentPathType.DIRECTORY
            }
            .forEach { directory ->
                val createdAt = readTemporaryLong(directory)
                    ?: files.operations.lastModifiedNoFollow(directory)
                    ?: currentTime
                // A clock that moved backwards gives a negative age, which never reaches the
                // lifetime.
                if (currentTime - createdAt >= temporarySessionLifetimeMillis) {
                    deleteOwned(directory, temporaryRoot)
                }
            }
    }

    // deleteOwned returns early when the directory is absent, so closing an unknown or already
    // closed session does nothing.
    fun closeTemporarySession(sessionId: String) = synchronized(lock) {
        ensureOpen()
        require(sessionId.isNotBlank()) { "sessionId cannot be blank" }
        deleteOwned(
            File(temporaryRoot, sessionId.storageName()),
            root = temporaryRoot,
        )
    }

    // Installs document as the saved entry for document.id, replacing an earlier version, and
    // returns the record that now describes it. The entry is built in staging, the grant is taken
    // if requested, any previous entry is renamed to the backup, staging is renamed into place,
    // and the installed bytes are read back and compared before the save counts as committed. A
    // failure before commit is unwound by rollbackInstall; after commit only backup removal and
    // retention remain.
    fun save(
        document: ReadableDocument,
        sessionId: String,
        pickerUri: String? = null,
        permissionFlags: Int = 0,
    ): SavedDocumentRecord = synchronized(lock) {
        ensureOpen()
        // Unlike startup, recovery and unknown-artifact cleanup run in throwing mode here, so no
        // new transaction starts while an earlier one is unresolved; failures of pending deletions
        // are tolerated.
        recoverTransactions(throwOnCleanupFailure = true)
        retryPendingDeletions(throwOnFailure = false)
        cleanupUnknownOwnedArtifacts(throwOnFailure = true)
        // A save needs the temporary session directory for sessionId to exist; it is only checked,
        // not read or moved.
        require(
            ownedTypeNoFollow(
                File(temporaryRoot, sessionId.storageName()),
                temporaryRoot,
            ) == DocumentPathType.DIRECTORY,
        ) { "Temporary session does not exist" }
        require(pickerUri == null || pickerUri.startsWith("content://")) {
            "Only content picker URIs can be saved"
        }
        // Refuses to start when savedRoot already has too many children, so repeated failed saves
        // cannot pile up staging and backup directories without bound.
        ensureTransactionCapacity()

        val storageName = document.id.storageName()
        val directory = File(savedRoot, storageName)
        // Reading the current entry with migration enabled may rewrite a legacy record in place
        // before it is used as existingRecord.
        val existingRecord = readValidLiveRecord(directory, migrateLegacy = true)
        // The target must be absent, or hold a valid entry that is not being deleted; a directory
        // that exists but does not validate, or one marked for deletion, must be cleaned up before
        // it can be replaced.
        require(
            ownedTypeNoFollow(directory, savedRoot) == DocumentPathType.MISSING ||
                (existingRecord != null && deletionState(directory) == null),
        ) { "Saved document is pending cleanup" }
        // Leftover staging or backup directories for this hash mean a previous transaction was not
        // resolved by recovery, so the save stops rather than overwrite them.
        val staging = transactionNew(storageName)
        val backup = transactionBackup(storageName)
        require(
            ownedTypeNoFollow(staging, savedRoot) == DocumentPathType.MISSING &&
                ownedTypeNoFollow(backup, savedRoot) == DocumentPathType.MISSING,
        ) { "Document transaction is pending recovery" }

        // Only the read bit (1) is kept; 0x40 asks for a persistable grant.
        val normalizedFlags = permissionFlags and Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Example: permissionFlags 0x41 with a content URI gives normalizedFlags 1 and
        // shouldPersistPicker true; 0x40 alone gives normalizedFlags 0 and nothing is persisted;
        // 0x01 alone keeps the read bit but persists nothing.
        val shouldPersistPicker =
            pickerUri != null &&
                (permissionFlags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0 &&
                normalizedFlags != 0
        // True when the entry being replaced already records this URI with the same flags, so its
        // grant already belongs to a live reference.
        val authenticatedExistingGrantActive = existingRecord?.hasGrant(
            uri = pickerUri,
            flags = normalizedFlags,
        ) == true
        // If the platform already reports the grant as held, nothing new is acquired and no
        // journal is written, because there is no acquisition to undo.
        val sharedReusesPicker = shouldPersistPicker &&
            files.has(pickerUri, normalizedFlags)
        val acquiresPicker = shouldPersistPicker && !sharedReusesPicker
        // The mode decides what recovery may do with the grant if this save never commits.
        // EXCLUSIVE_NEW, chosen only when no live, non-deleting entry references the same URI and
        // flags, lets rollback release it; SHARED_REACQUIRED, chosen when the replaced entry or
        // another one already references it, forbids release and requires that reference to still
        // exist. null means this save acquires nothing.
        val acquisitionMode = when {
            !acquiresPicker -> {
                null
            }

            authenticatedExistingGrantActive -> {
                GrantAcquisitionMode.SHARED_REACQUIRED
            }

            !hasActiveGrantReference(requireNotNull(pickerUri), normalizedFlags, excluding = null) -> {
                GrantAcquisitionMode.EXCLUSIVE_NEW
            }

            else -> {
                GrantAcquisitionMode.SHARED_REACQUIRED
            }
        }
        // savedAtMillis is the clock at save time; savedEntries orders by it, newest first, and
        // retention removes from the oldest end.
        val record = SavedDocumentRecord(
            id = document.id,
            title = document.title,
            sourceUri = pickerUri,
            savedAtMillis = clock.nowMillis(),
        )
        // Staging creation must report success and then be confirmed as a directory, so a
        // pre-existing entry of another type at that name stops the save before anything is
        // written into it.
        check(
            files.operations.createDirectoryNoFollow(
                savedRoot,
                staging.name,
            ),
        ) {
            "Document staging directory could not be created"
        }
        check(
            ownedTypeNoFollow(staging, savedRoot) == DocumentPathType.DIRECTORY,
        ) { "Document staging directory could not be created" }
        // The generated text goes in first, because readCompleteStoredRecord requires it and
        // compares its SHA-256 with the checksum sealed into the record written next.
        val generatedTextBytes = document.displayText.encodeToByteArray()
        writeOwnedBytes(
            staging,
            GENERATED_TEXT_FILE,
            generatedTextBytes,
        )
        // persistedFlags is 1 whenever a persistable read grant was requested for a URI, whether
        // this save acquires it or it was already held; otherwise 0, which makes a later deletion
        // skip any release for this entry.
        writeRecord(
            staging,
            record,
            persistedFlags = if (shouldPersistPicker) normalizedFlags else 0,
            generatedTextChecksum = generatedTextBytes.contentChecksum(),
        )
        // Written only when a grant is actually acquired; its mode and storage hash let recovery
        // tie an interrupted acquisition back to this entry.
        if (acquisitionMode != null) {
            writeGrantJournal(
                staging,
                GrantJournal(
                    mode = acquisitionMode,
                    uri = requireNotNull(pickerUri),
                    flags = normalizedFlags,
                    storageHash = storageName,
                ),
            )
        }

        var previousMoved = false
        var installedProvisionally = false
        var committed = false
        try {
            // After persisting, the grant must be visible through files.has; otherwise the save
            // aborts and rollback consults the staged journal.
            if (acquiresPicker) {
                // The grant journal is already staged before the platform grant becomes durable.
                files.persist(requireNotNull(pickerUri), normalizedFlags)
                check(
                    files.has(
                        requireNotNull(pickerUri),
                        normalizedFlags,
                    ),
                ) { "Persisted picker permission is not observable" }
            }
            // The previous version is moved aside rather than deleted, so a failure before commit
            // can rename it back into place.
            if (existingRecord != null) {
                check(
                    files.operations.renameDirectoryNoFollow(
                        source = directory,
                        destination = backup,
                    ),
                ) { "Existing document could not be backed up" }
                previousMoved = true
            }
            // Installing is one rename of staging onto the now-free target name; if it fails,
            // previousMoved makes rollback restore the backup.
            check(
                files.operations.renameDirectoryNoFollow(
                    source = staging,
                    destination = directory,
                ),
            ) { "Saved document could not be installed" }
            installedProvisionally = true
            // Reads the installed entry back with migration off and requires an authenticated
            // record equal to the one written, the same persisted flags and byte-identical
            // generated text.
            val installed = readCompleteStoredRecord(directory, storageName, migrateLegacy = false)
            check(
                installed != null &&
                    installed.integrityValidated &&
                    installed.record == record &&
                    installed.persistedFlags == (if (shouldPersistPicker) normalizedFlags else 0) &&
                    installed.generatedTextBytes?.contentEquals(generatedTextBytes) == true,
            ) { "Installed document did not validate through owned descriptors" }
            // The journal moved with staging into the installed directory; it must equal the one
            // written, or be absent when no grant was acquired.
            val installedJournal = authenticatedGrantJournalOrFail(directory)
            if (acquisitionMode != null) {
                val expectedJournal = GrantJournal(
                    mode = acquisitionMode,
                    uri = requireNotNull(pickerUri),
                    flags = normalizedFlags,
                    storageHash = storageName,
                )
                check(installedJournal == expectedJournal) {
                    "Installed document grant journal did not validate"
                }
            } else {
                check(installedJournal == null) {
                    "Unexpected installed document grant journal"
                }
            }
            // Deleting the journal is the last step before commit; from here the installed record
            // alone drives any later release. If this step is interrupted, recoverTransactions
            // finds a live directory with a journal, checks it against the record and removes it.
            deleteOwnedNestedFile(directory, GRANT_JOURNAL_FILE)
            committed = true
            // The backup is removed without a journal, so its grant is released only if no other
            // live entry, including the one just installed, references the same URI and flags.
            // Example: replacing a record that had URI and flag 1 with one that has the same URI
            // and flag 1 keeps the grant; replacing it with a record without a URI releases it
            // when nothing else uses it.
            if (previousMoved) {
                val previous = readStoredRecord(backup)
                    ?: error("Backup metadata is missing")
                deleteStoredEntry(previous, grantJournal = null)
            }
            // Retention runs only after commit; the new entry is dropped here only if other
            // entries carry a later savedAtMillis.
            enforceRetention()
            record
        } catch (failure: Exception) {
            // Failures after commit are rethrown without rollback, because the new entry is
            // already installed and verified.
            if (!committed) {
                rollbackInstall(
                    destination = directory,
                    staging = staging,
                    backup = backup,
                    previousMoved = previousMoved,
                    provisionalInstalled = installedProvisionally,
                )
            }
            throw failure
        }
    }

    // Lists live entries not marked for deletion, newest savedAtMillis first; reading may migrate
    // legacy records as a side effect.
    fun savedDocuments(): List<SavedDocumentRecord> = synchronized(lock) {
        ensureOpen()
        savedEntries().map { it.record }
    }

    // An entry counts only if it validates and has no deletion-state file, so a half-deleted entry
    // reports false.
    fun hasSavedDocument(documentId: String): Boolean = synchronized(lock) {
        ensureOpen()
        val directory = savedDirectory(documentId)
        readValidLiveRecord(directory, migrateLegacy = true) != null &&
            deletionState(directory) == null
    }

    // Returns null for missing, invalid or deleting entries; otherwise the generated text bytes
    // that matched the record's checksum, decoded as UTF-8.
    fun generatedText(documentId: String): String? = synchronized(lock) {
        ensureOpen()
        val directory = savedDirectory(documentId)
        val record = readValidLiveRecord(directory, migrateLegacy = true)
            ?.takeIf { deletionState(directory) == null }
            ?: return@synchronized null
        record.generatedTextBytes?.decodeToString()
    }

    // Stores a new progress version, one higher than the newest readable slot. Example: after
    // versions 1 and 2, the next call writes version 3 into slot 1, overwriting version 1 and
    // keeping version 2 beside it.
    fun saveProgress(
        documentId: String,
        pageIndex: Int,
        sentenceIndex: Int,
    ) = synchronized(lock) {
        ensureOpen()
        val directory = savedDirectory(documentId)
        require(
            readValidLiveRecord(directory, migrateLegacy = true) != null &&
                deletionState(directory) == null,
        ) { "Saved document does not exist" }
        val progress = DocumentProgress(pageIndex, sentenceIndex)
        val file = File(directory, PROGRESS_FILE)
        val current = readProgress(file)
        // With no readable progress the first version is 1, which lands in slot 1.
        val version = (current?.version ?: 0L) + 1L
        writeProgressSlot(file, version, progress)
    }

    // Progress is reported only for live, non-deleting entries; a valid entry with no readable
    // slot gives null.
    fun loadProgress(documentId: String): DocumentProgress? = synchronized(lock) {
        ensureOpen()
        val directory = savedDirectory(documentId)
        if (readValidLiveRecord(directory, migrateLegacy = true) == null ||
            deletionState(directory) != null
        ) {
            return@synchronized null
        }
        readProgress(File(directory, PROGRESS_FILE))?.progress
    }

    // Marks every live entry pending first, then runs the normal deletion retry, so an
    // interruption part-way leaves the remaining entries marked for later passes. The final check
    // fails if anything at all, including unreadable leftovers, is still in savedRoot.
    fun clearSavedDocuments() = synchronized(lock) {
        ensureOpen()
        recoverTransactions(throwOnCleanupFailure = true)
        savedEntries().forEach { writeDeletionState(it.directory, DELETION_PENDING) }
        retryPendingDeletions(throwOnFailure = true)
        cleanupUnknownOwnedArtifacts(throwOnFailure = true)
        check(childrenNoFollow(savedRoot).isEmpty()) { "Owned document history remains" }
    }

    // Undoes an uncommitted save. A provisionally installed entry is moved back to the staging
    // name with its journal, the backup is renamed back if the target is free and the backup
    // validates, and then staging is deleted, releasing an exclusively acquired grant when no
    // other live entry references it.
    private fun rollbackInstall(
        destination: File,
        staging: File,
        backup: File,
        previousMoved: Boolean,
        provisionalInstalled: Boolean,
    ) {
        val destinationHash = destination.name
        // The invalid install is moved aside only when the staging name is free; otherwise it
        // stays at the target and the backup is not restored over it.
        if (
            provisionalInstalled &&
            ownedTypeNoFollow(destination, savedRoot) != DocumentPathType.MISSING &&
                ownedTypeNoFollow(staging, savedRoot) == DocumentPathType.MISSING
        ) {
            // Keep invalid installed bytes and every journal for deterministic recovery.
            check(
                files.operations.renameDirectoryNoFollow(
                    source = destination,
                    destination = staging,
                ),
            ) { "Invalid provisional document could not be retained for recovery" }
        }
        // The backup is restored only onto a missing target and only if it validates for the same
        // storage hash; migration is allowed, so a legacy backup may be rewritten while it is
        // checked here.
        if (
            previousMoved &&
            ownedTypeNoFollow(destination, savedRoot) == DocumentPathType.MISSING &&
                readCompleteStoredRecord(
                    backup,
                    destinationHash,
                    migrateLegacy = true,
                ) != null
        ) {
            check(
                files.operations.renameDirectoryNoFollow(
                    source = backup,
                    destination = destination,
                ),
            ) { "Existing document could not be restored" }
        }
        // A staging record that parses is deleted through deleteStoredEntry with its journal,
        // which throws if the record is not authenticated or a shared journal has lost its
        // reference, leaving staging for recovery; an unparseable staging directory is removed
        // directly.
        val stagingRecord = readStoredRecord(staging)
        if (stagingRecord != null) {
            deleteStoredEntry(
                stagingRecord,
                grantJournal = authenticatedGrantJournalOrFail(staging),
            )
        } else if (
            ownedTypeNoFollow(staging, savedRoot) != DocumentPathType.MISSING
        ) {
            deleteOwned(staging, savedRoot)
        }
    }

    // Resolves every storage hash that has a transaction artifact, in sorted order so repeated
    // runs act the same way. For each, a leftover backup is discarded or put back, then any
    // staging directory is released and removed. A second pass strips journals left in committed
    // entries, and a final pass clears unknown artifacts. Each failure is caught so other hashes
    // still progress; only the first is kept and rethrown when throwOnCleanupFailure is true.
    private fun recoverTransactions(throwOnCleanupFailure: Boolean) {
        var firstFailure: RuntimeException? = null
        childrenNoFollow(savedRoot)
            .mapNotNull(::transactionHash)
            .distinct()
            .sorted()
            .forEach { storageName ->
                try {
                    val destination = File(savedRoot, storageName)
                    val staging = transactionNew(storageName)
                    val backup = transactionBackup(storageName)
                    // A backup of any type other than directory has no record to read and is
                    // deleted outright.
                    val backupType =
                        ownedTypeNoFollow(backup, savedRoot)
                    if (backupType != DocumentPathType.MISSING) {
                        val backupRecord = if (backupType == DocumentPathType.DIRECTORY) {
                            readStoredRecord(backup)
                        } else {
                            null
                        }
                        // validatedBackup requires generated text, a record whose id hashes to
                        // storageName and a matching checksum; backupRecord is just the parsed
                        // record, used when that full check fails.
                        val validatedBackup = readCompleteStoredRecord(
                            backup,
                            storageName,
                            migrateLegacy = true,
                        )
                        val validatedDestination = readValidLiveRecord(
                            destination,
                            migrateLegacy = true,
                        )
                        val destinationType =
                            ownedTypeNoFollow(destination, savedRoot)
                        // Cases in order: a non-directory backup is deleted; a backup that fails
                        // validation is deleted; with nothing at the target the backup is
                        // restored; with a valid target the backup is dropped; otherwise the
                        // invalid target moves to staging and the backup takes its place.
                        when {
                            backupType != DocumentPathType.DIRECTORY -> {
                                deleteOwned(backup, savedRoot)
                            }

                            validatedBackup == null -> {
                                if (backupRecord != null) {
                                    deleteStoredEntry(
                                        backupRecord,
                                        grantJournal = null,
                                    )
                                } else {
                                    deleteOwned(backup, savedRoot)
                                }
                            }

                            // Interrupted after the previous version was moved aside but before
                            // staging was installed: the backup becomes the live entry again.
                            destinationType == DocumentPathType.MISSING -> {
                                check(
                                    files.operations.renameDirectoryNoFollow(
                                        source = backup,
                                        destination = destination,
                                    ),
                                ) { "Interrupted backup could not be restored" }
                            }

                            // A journal still present in the installed entry must describe exactly
                            // the grant its record stores, or this hash stops here and nothing is
                            // deleted.
                            validatedDestination != null -> {
                                // Both versions are valid: the installed one is kept and the backup removed.
                                val authenticatedInstalledJournal =
                                    authenticatedGrantJournalOrFail(destination)
                                authenticatedInstalledJournal?.also { journal ->
                                    check(
                                        journal.storageHash == storageName &&
                                            journal.uri ==
                                            validatedDestination.record.sourceUri &&
                                            journal.flags ==
                                            validatedDestination.persistedFlags,
                                    ) {
                                        "Installed grant journal does not match authenticated metadata"
                                    }
                                }
                                // Removing the matching journal completes the commit; the backup
                                // is then deleted without a journal, so its grant stays while the
                                // installed entry references it.
                                deleteOwnedNestedFile(destination, GRANT_JOURNAL_FILE)
                                deleteStoredEntry(
                                    validatedBackup,
                                    grantJournal = null,
                                )
                            }

                            else -> {
                                // The invalid install is parked at the staging name, which must be
                                // free, so the staging pass below can release or clear it after
                                // the backup is restored.
                                check(
                                    ownedTypeNoFollow(staging, savedRoot) ==
                                        DocumentPathType.MISSING,
                                ) {
                                    "Invalid installed document cannot be retained beside another staging entry"
                                }
                                check(
                                    files.operations.renameDirectoryNoFollow(
                                        source = destination,
                                        destination = staging,
                                    ),
                                ) { "Invalid installed document could not be retained for recovery" }
                                check(
                                    files.operations.renameDirectoryNoFollow(
                                        source = backup,
                                        destination = destination,
                                    ),
                                ) { "Interrupted backup could not be restored" }
                            }
                        }
                    }
                    // A remaining staging entry is never promoted; it is released and removed.
                    val stagingType = ownedTypeNoFollow(staging, savedRoot)
                    // A valid staging entry is deleted with its journal so an exclusive grant is
                    // released; an invalid one goes through cleanupInvalidEntry, which refuses to
                    // remove it while its journal is unreadable or its record bytes carry a known
                    // magic.
                    if (stagingType != DocumentPathType.MISSING) {
                        val stagingRecord = if (stagingType == DocumentPathType.DIRECTORY) {
                            readStoredRecord(staging)
                        } else {
                            null
                        }
                        // Validation may migrate a legacy staging record; validatedStaging is
                        // non-null only for a complete entry whose record hashes to storageName.
                        val validatedStaging = readCompleteStoredRecord(
                            staging,
                            storageName,
                            migrateLegacy = true,
                        )
                        when {
                            stagingType != DocumentPathType.DIRECTORY -> {
                                deleteOwned(staging, savedRoot)
                            }

                            validatedStaging != null -> {
                                deleteStoredEntry(
                                    validatedStaging,
                                    grantJournal = authenticatedGrantJournalOrFail(staging),
                                )
                            }

                            stagingRecord != null -> {
                                cleanupInvalidEntry(staging)
                            }

                            else -> {
                                cleanupInvalidEntry(staging)
                            }
                        }
                    }
                } catch (failure: RuntimeException) {
                    if (firstFailure == null) firstFailure = failure
                }
            }
        // Handles a save interrupted after commit but before its journal was deleted: a live entry
        // with a journal file must hold an authenticated journal naming its own directory and
        // matching its record's URI and flags, and only then is the journal removed. Directories
        // that do not validate are skipped here.
        childrenNoFollow(savedRoot)
            .filter { transactionHash(it) == null }
            .filter {
                files.operations.typeNoFollow(File(it, GRANT_JOURNAL_FILE)) !=
                    DocumentPathType.MISSING
            }.forEach { directory ->
                try {
                    val record = readValidLiveRecord(
                        directory,
                        migrateLegacy = true,
                    ) ?: return@forEach
                    val journal =
                        authenticatedGrantJournalOrFail(directory)
                            ?: error("Installed grant journal is missing")
                    check(
                        journal.storageHash == directory.name &&
                            journal.uri == record.record.sourceUri &&
                            journal.flags == record.persistedFlags,
                    ) { "Installed grant journal does not match authenticated metadata" }
                    deleteOwnedNestedFile(directory, GRANT_JOURNAL_FILE)
                } catch (failure: RuntimeException) {
                    if (firstFailure == null) firstFailure = failure
                }
            }
        // Unknown-artifact cleanup always runs and its failure joins the others, so
        // throwOnCleanupFailure only decides whether the first failure escapes.
        try {
            cleanupUnknownOwnedArtifacts(throwOnFailure = true)
        } catch (failure: RuntimeException) {
            if (firstFailure == null) firstFailure = failure
        }
        if (throwOnCleanupFailure) {
            firstFailure?.let { throw it }
        }
    }

    // Removes direct children of savedRoot that are neither live entries nor transaction
    // artifacts, in name order. Authenticated records go through deleteStoredEntry with their
    // journal so grants are handled; anything else goes to cleanupInvalidEntry. The filter's
    // readValidLiveRecord call can migrate legacy records while checking them. Failures are caught
    // per entry; the first is rethrown only if throwOnFailure is true.
    private fun cleanupUnknownOwnedArtifacts(throwOnFailure: Boolean) {
        var firstFailure: RuntimeException? = null
        childrenNoFollow(savedRoot)
            .sortedBy { it.name }
            .filter { directory ->
                val live = readValidLiveRecord(directory, migrateLegacy = true) != null
                val transaction = transactionHash(directory) != null
                !live && !transaction
            }.forEach { directory ->
                try {
                    val parsed = readStoredRecord(directory)
                    when {
                        // An authenticated record here means the entry failed the complete check,
                        // for example missing generated text, a checksum mismatch or a directory
                        // name that is not its id's hash.
                        parsed?.integrityValidated == true -> {
                            deleteStoredEntry(
                                parsed,
                                grantJournal = authenticatedGrantJournalOrFail(directory),
                            )
                        }

                        else -> {
                            cleanupInvalidEntry(directory)
                        }
                    }
                } catch (failure: RuntimeException) {
                    if (firstFailure == null) firstFailure = failure
                }
            }
        if (throwOnFailure) firstFailure?.let { throw it }
    }

    // Finishes deletions started earlier: every live entry with a deletion-state file, pending or
    // released, is deleted again with its journal if one is present.
    private fun retryPendingDeletions(throwOnFailure: Boolean) {
        var firstFailure: RuntimeException? = null
        allStoredEntries()
            .filter { deletionState(it.directory) != null }
            .forEach { entry ->
                try {
                    deleteStoredEntry(
                        entry,
                        grantJournal = authenticatedGrantJournalOrFail(entry.directory),
                    )
                } catch (failure: RuntimeException) {
                    if (firstFailure == null) firstFailure = failure
                }
            }
        if (throwOnFailure) firstFailure?.let { throw it }
    }

    // Deletes an authenticated entry in two marked phases: pending is written before any grant
    // release and released after, so an interruption anywhere leaves a marked directory for
    // retryPendingDeletions. The grant is released only when the entry recorded one, no other live
    // entry shares the URI and flags, and the journal, if any, is not SHARED_REACQUIRED.
    private fun deleteStoredEntry(entry: StoredRecord, grantJournal: GrantJournal?) {
        check(entry.integrityValidated) {
            "Permission-driving metadata is not authenticated"
        }
        val currentState = deletionState(entry.directory)
        if (currentState == null) {
            writeDeletionState(entry.directory, DELETION_PENDING)
        }
        // Evaluated after marking this entry pending; hasActiveReference skips this directory and
        // any entry marked for deletion.
        val stillReferenced = hasActiveReference(entry)
        // A shared journal asserts that another live entry holds the grant; if none does, deletion
        // stops and the entry stays for a later retry.
        check(
            grantJournal?.mode != GrantAcquisitionMode.SHARED_REACQUIRED ||
                stillReferenced,
        ) { "Shared grant recovery requires an active authenticated reference" }
        // Example: an EXCLUSIVE_NEW journal, or none, with no other live entry on the same URI and
        // flags releases the grant; with a second live entry on that URI it is kept;
        // SHARED_REACQUIRED never releases.
        val releaseUri = when (grantJournal?.mode) {
            GrantAcquisitionMode.SHARED_REACQUIRED -> {
                false
            }

            GrantAcquisitionMode.EXCLUSIVE_NEW -> {
                !stillReferenced
            }

            null -> {
                !stillReferenced
            }
        }
        val uri = entry.record.sourceUri
        // Release is skipped when the grant is already gone, but the following check requires it
        // to be absent afterwards, so a release that did not take effect stops the deletion before
        // the directory is removed.
        if (releaseUri && uri != null && entry.persistedFlags != 0) {
            if (files.has(uri, entry.persistedFlags)) {
                files.release(uri, entry.persistedFlags)
            }
            check(!files.has(uri, entry.persistedFlags)) {
                "Persisted picker permission is still held"
            }
        }
        if (currentState != DELETION_RELEASED) {
            writeDeletionState(entry.directory, DELETION_RELEASED)
        }
        // The directory goes last, after both markers, so a failed delete is found again through
        // its deletion-state file.
        deleteOwned(entry.directory, savedRoot)
    }

    // Looks for another live entry not marked for deletion with the same source URI and the same
    // persisted flags. An entry without a URI or with flags 0 holds no grant and is never treated
    // as referenced.
    private fun hasActiveReference(entry: StoredRecord): Boolean {
        val uri = entry.record.sourceUri ?: return false
        if (entry.persistedFlags == 0) return false
        return allStoredEntries().any { candidate ->
            candidate.directory != entry.directory &&
                deletionState(candidate.directory) == null &&
                candidate.record.sourceUri == uri &&
                candidate.persistedFlags == entry.persistedFlags &&
                readValidLiveRecord(candidate.directory, migrateLegacy = true) !=
                null
        }
    }

    // Used before an entry exists: scans savedRoot directly, skips excluding, and counts only live
    // entries without a deletion state whose URI and flags match. Transaction directories never
    // count because readValidLiveRecord returns null for them.
    private fun hasActiveGrantReference(
        uri: String,
        flags: Int,
        excluding: File? = null,
    ): Boolean = childrenNoFollow(savedRoot).any { directory ->
        directory != excluding &&
            deletionState(directory) == null &&
            readValidLiveRecord(directory, migrateLegacy = true)?.let { entry ->
                entry.record.sourceUri == uri && entry.persistedFlags == flags
            } == true
    }

    // Live, non-deleting entries sorted by savedAtMillis descending, ties broken by id ascending,
    // so the last element is the oldest.
    private fun savedEntries(): List<StoredRecord> = childrenNoFollow(savedRoot)
        .mapNotNull { directory ->
            readValidLiveRecord(directory, migrateLegacy = true)
        }.filter { deletionState(it.directory) == null }
        .sortedWith(
            compareByDescending<StoredRecord> { it.record.savedAtMillis }
                .thenBy { it.record.id },
        )

    // Every live entry including those marked for deletion, for places where pending deletions
    // must still be found or compared.
    private fun allStoredEntries(): List<StoredRecord> = childrenNoFollow(savedRoot).mapNotNull { directory ->
        readValidLiveRecord(directory, migrateLegacy = true)
    }

    // Deletes the oldest entry until the count is at most maxSavedDocuments. Example: with the
    // default 20 and 21 entries, one pass removes the last of savedEntries. Each deletion has no
    // journal, so a grant is released only if no other live entry references it.
    private fun enforceRetention() {
        while (savedEntries().size > maxSavedDocuments) {
            deleteStoredEntry(savedEntries().last(), grantJournal = null)
        }
    }

    // Caps savedRoot's children at maxSavedDocuments plus MAX_TRANSACTION_ARTIFACTS before a save
    // starts; with the defaults a save proceeds only with 23 or fewer children.
    private fun ensureTransactionCapacity() {
        check(
            childrenNoFollow(savedRoot).size <
                maxSavedDocuments + MAX_TRANSACTION_ARTIFACTS,
        ) { "Document history cleanup must complete before another save" }
    }

    // Maps a document id to its entry directory by hashing, so saves and lookups of the same id
    // meet.
    private fun savedDirectory(documentId: String): File = File(
        savedRoot,
        documentId.storageName(),
    )

    // Staging name for a hash: the transaction prefix, the 64-character hash and the -new suffix.
    private fun transactionNew(storageName: String): File = File(savedRoot, "$TRANSACTION_PREFIX$storageName-new")

    private fun transactionBackup(storageName: String): File =
        File(savedRoot, "$TRANSACTION_PREFIX$storageName-backup")

    // Extracts the storage hash from a transaction directory name, or null for anything else.
    // Example: the prefix, 64 lowercase hex characters and -backup yields those 64 characters;
    // uppercase hex, a wrong length or another suffix yields null, so such a directory is handled
    // as an unknown artifact.
    private fun transactionHash(directory: File): String? {
        val name = directory.name
        if (!name.startsWith(TRANSACTION_PREFIX)) return null
        val candidate = when {
            name.endsWith("-new") -> name.removePrefix(TRANSACTION_PREFIX).removeSuffix("-new")
            name.endsWith("-backup") -> name.removePrefix(TRANSACTION_PREFIX).removeSuffix("-backup")
            else -> return null
        }
        return candidate.takeIf(STORAGE_NAME_PATTERN::matches)
    }

    // Builds the authenticated format: magic, version, payload length, payload, tag length, the
    // 32-byte tag and an end marker. The payload holds id, title, a presence flag and the URI,
    // save time, persisted flags and text checksum; strings go through writeUTF, which throws for
    // any string whose modified UTF-8 form exceeds 65,535 bytes.
    private fun encodeV3Record(
        record: SavedDocumentRecord,
        persistedFlags: Int,
        generatedTextChecksum: String,
    ): ByteArray {
        val payload = ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeUTF(record.id)
                output.writeUTF(record.title)
                output.writeBoolean(record.sourceUri != null)
                record.sourceUri?.let(output::writeUTF)
                output.writeLong(record.savedAtMillis)
                output.writeInt(persistedFlags)
                output.writeUTF(generatedTextChecksum)
            }
            bytes.toByteArray()
        }
        // The tag covers the payload and the framing constants, so parseV3Record can recompute it
        // from the payload alone.
        val integrity = recordIntegrity(payload)
        return ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(RECORD_V3_MAGIC)
                output.writeInt(RECORD_V3_VERSION)
                output.writeInt(payload.size)
                output.write(payload)
                output.writeInt(integrity.size)
                output.write(integrity)
                output.writeInt(RECORD_END_MAGIC)
            }
            bytes.toByteArray()
        }
    }

    // Parses the authenticated format strictly: lengths are bounded, no byte may follow the end
    // marker, and the tag is compared with MessageDigest.isEqual before the payload is decoded.
    // Any mismatch or exception gives null, which callers treat as an unreadable record.
    private fun parseV3Record(
        directory: File,
        bytes: ByteArray,
    ): StoredRecord? = try {
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            if (input.readInt() != RECORD_V3_MAGIC || input.readInt() != RECORD_V3_VERSION) return null
            val payloadSize = input.readInt()
            // The payload must be 1 to 262,144 bytes and fit in what remains, so a corrupt length
            // cannot trigger a large allocation.
            if (payloadSize !in 1..MAX_RECORD_PAYLOAD_BYTES || payloadSize > input.available()) return null
            val payload = ByteArray(payloadSize).also(input::readFully)
            val integritySize = input.readInt()
            if (integritySize != SHA256_BYTES || integritySize > input.available()) return null
            val integrity = ByteArray(integritySize).also(input::readFully)
            if (input.readInt() != RECORD_END_MAGIC) return null
            if (input.available() != 0) return null
            if (!MessageDigest.isEqual(integrity, recordIntegrity(payload))) return null
            DataInputStream(ByteArrayInputStream(payload)).use { body ->
                val id = body.readUTF()
                val title = body.readUTF()
                val sourceUri = if (body.readBoolean()) body.readUTF() else null
                val savedAtMillis = body.readLong()
                val persistedFlags = body.readInt()
                val generatedTextChecksum = body.readUTF()
                if (body.available() != 0) return null
                if (
                    id.isBlank() ||
                    savedAtMillis < 0L ||
                    sourceUri?.startsWith("content://") == false ||
                    persistedFlags !in setOf(0, 1) ||
                    (persistedFlags != 0 && sourceUri == null) ||
                    !generatedTextChecksum.matches(CHECKSUM_PATTERN)
                ) {
                    return null
                }
                StoredRecord(
                    directory = directory,
                    record = SavedDocumentRecord(
                        id = id,
                        title = title,
                        sourceUri = sourceUri,
                        savedAtMillis = savedAtMillis,
                    ),
                    persistedFlags = persistedFlags,
                    generatedTextChecksum = generatedTextChecksum,
                    integrityValidated = true,
                    generatedTextBytes = null,
                )
            }
        }
    } catch (failure: Exception) {
        null
    }

    // Authenticates the domain string, framing constants, payload length and payload through
    // files.authenticate and requires a 32-byte result; the grant journal starts its input with a
    // different domain string, so record and journal inputs never coincide.
    private fun recordIntegrity(payload: ByteArray): ByteArray {
        val authenticatedBytes = ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeUTF(RECORD_INTEGRITY_DOMAIN)
                output.writeInt(RECORD_V3_MAGIC)
                output.writeInt(RECORD_V3_VERSION)
                output.writeInt(payload.size)
                output.write(payload)
                output.writeInt(RECORD_END_MAGIC)
            }
            bytes.toByteArray()
        }
        val integrity = files.authenticate(authenticatedBytes)
        check(integrity.size == SHA256_BYTES) {
            "Document record HMAC has an invalid length"
        }
        return integrity
    }

    // Rewrites a legacy record as an authenticated one with the source URI cleared and flags 0, so
    // migrated metadata never drives a grant release. The candidate is written and validated, the
    // old record renamed to a backup, the candidate renamed into place and validated again, and
    // the backup removed; recoverRecordMigration reconciles any step that was interrupted.
    private fun migrateLegacyRecord(
        directory: File,
        legacy: StoredRecord,
        expectedStorageName: String,
        generatedTextChecksum: String,
    ) {
        // Only an unauthenticated record whose id hashes to the expected directory name may be
        // migrated.
        require(
            !legacy.integrityValidated &&
                legacy.matchesStorageHash(expectedStorageName),
        )
        // Settles leftovers of an earlier interrupted migration before a new candidate is written.
        recoverRecordMigration(
            directory = directory,
            expectedStorageName = expectedStorageName,
            generatedTextChecksum = generatedTextChecksum,
        )
        val neutralized = legacy.record.copy(
            sourceUri = null,
        )
        val candidateBytes = encodeV3Record(
            record = neutralized,
            persistedFlags = 0,
            generatedTextChecksum = generatedTextChecksum,
        )
        // A stale candidate is removed so writeNewRegularFileNoFollow can create the name afresh.
        deleteOwnedNestedFile(directory, RECORD_MIGRATION_CANDIDATE)
        val installed = files.operations.writeNewRegularFileNoFollow(
            directory = directory,
            name = RECORD_MIGRATION_CANDIDATE,
            bytes = candidateBytes,
        )
        check(installed) { "Legacy metadata migration candidate could not be created" }
        val candidate = readStoredRecord(directory, RECORD_MIGRATION_CANDIDATE)
        check(
            candidate != null &&
                candidate.integrityValidated &&
                candidate.isNeutralizedLegacyMigration() &&
                candidate.matchesStorageHash(expectedStorageName) &&
                candidate.generatedTextChecksum == generatedTextChecksum,
        ) { "Legacy metadata migration candidate is invalid" }
        // The backup name must be free; otherwise the rename below has nowhere to hold the legacy
        // record.
        check(
            files.operations.typeNoFollow(File(directory, RECORD_MIGRATION_BACKUP)) ==
                DocumentPathType.MISSING,
        ) { "Legacy metadata migration backup already exists" }
        check(
            files.operations.renameDirectoryNoFollow(
                source = File(directory, RECORD_FILE),
                destination = File(directory, RECORD_MIGRATION_BACKUP),
            ),
        ) { "Legacy metadata could not be backed up" }
        try {
            check(
                files.operations.renameDirectoryNoFollow(
                    source = File(directory, RECORD_MIGRATION_CANDIDATE),
                    destination = File(directory, RECORD_FILE),
                ),
            ) { "Authenticated metadata could not be installed" }
            val installedRecord =
                readStoredRecord(directory)
            check(
                installedRecord != null &&
                    installedRecord.integrityValidated &&
                    installedRecord.isNeutralizedLegacyMigration() &&
                    installedRecord.matchesStorageHash(expectedStorageName) &&
                    installedRecord.generatedTextChecksum ==
                    generatedTextChecksum,
            ) { "Authenticated metadata install did not validate" }
            deleteOwnedNestedFile(directory, RECORD_MIGRATION_BACKUP)
        } catch (failure: Exception) {
            // The legacy record is put back only when nothing occupies the record name; an
            // installed record that failed validation stays, and recoverRecordMigration resolves
            // it against the backup on the next read.
            if (files.operations.typeNoFollow(File(directory, RECORD_FILE)) == DocumentPathType.MISSING) {
                files.operations.renameDirectoryNoFollow(
                    source = File(directory, RECORD_MIGRATION_BACKUP),
                    destination = File(directory, RECORD_FILE),
                )
            }
            throw failure
        }
    }

    /**
     * Reconciles every observable state of [migrateLegacyRecord].
     */
    private fun recoverRecordMigration(
        directory: File,
        expectedStorageName: String,
        generatedTextChecksum: String,
    ) {
        // Examines the three files a migration touches; with neither candidate nor backup present
        // there is nothing to reconcile.
        val candidate =
            File(directory, RECORD_MIGRATION_CANDIDATE)
        val backup = File(directory, RECORD_MIGRATION_BACKUP)
        val hasCandidate = files.operations.typeNoFollow(candidate) != DocumentPathType.MISSING
        val hasBackup = files.operations.typeNoFollow(backup) != DocumentPathType.MISSING
        if (!hasCandidate && !hasBackup) return

        val current = readStoredRecord(directory)
        val candidateRecord = readStoredRecord(
            directory,
            RECORD_MIGRATION_CANDIDATE,
        )
        val backupRecord = readStoredRecord(
            directory,
            RECORD_MIGRATION_BACKUP,
        )
        // valid accepts a parsed record for the expected hash whose checksum is absent or equals
        // the text's; first-version legacy records carry no checksum, so they pass that part.
        fun valid(
            entry: StoredRecord?,
            requireIntegrity: Boolean = false,
        ) = entry != null &&
            (!requireIntegrity || entry.integrityValidated) &&
            entry.matchesStorageHash(expectedStorageName) &&
            (entry.generatedTextChecksum == null || entry.generatedTextChecksum == generatedTextChecksum)
        // A candidate must also be authenticated and neutralized, as migrateLegacyRecord writes
        // it.
        fun validCandidate(entry: StoredRecord?) = valid(entry, requireIntegrity = true) &&
            entry?.isNeutralizedLegacyMigration() == true

        // Tried in order: a finished install, a valid backup, a legacy record beside a valid
        // candidate, then a lone candidate; anything else throws and leaves the files as they are.
        // An authenticated record that is not neutralized does not count as finished while a
        // backup exists, since only migration writes that backup.
        if (valid(current, requireIntegrity = true) && (!hasBackup || current?.isNeutralizedLegacyMigration() == true)) {
            // The authenticated completion is installed. Cleanup is monotonic and idempotent.
            if (hasCandidate) deleteOwnedNestedFile(directory, RECORD_MIGRATION_CANDIDATE)
            if (hasBackup) deleteOwnedNestedFile(directory, RECORD_MIGRATION_BACKUP)
            return
        }
        // A valid backup means the legacy record was moved aside; whatever sits at the record name
        // is discarded before either the candidate or the backup is renamed into it.
        if (valid(backupRecord)) {
            if (validCandidate(candidateRecord)) {
                // The original is backed up; finish installing the authenticated candidate.
                if (files.operations.typeNoFollow(File(directory, RECORD_FILE)) != DocumentPathType.MISSING) {
                    deleteOwnedNestedFile(directory, RECORD_FILE)
                }
                check(
                    files.operations.renameDirectoryNoFollow(
                        candidate,
                        File(directory, RECORD_FILE),
                    ),
                ) { "Interrupted authenticated metadata install could not resume" }
                val resumed = readStoredRecord(directory)
                check(validCandidate(resumed)) { "Recovered metadata did not validate" }
                deleteOwnedNestedFile(directory, RECORD_MIGRATION_BACKUP)
            } else {
                // Without a valid candidate only the original record may survive.
                if (hasCandidate) deleteOwnedNestedFile(directory, RECORD_MIGRATION_CANDIDATE)
                if (files.operations.typeNoFollow(File(directory, RECORD_FILE)) != DocumentPathType.MISSING) {
                    deleteOwnedNestedFile(directory, RECORD_FILE)
                }
                check(
                    files.operations.renameDirectoryNoFollow(
                        backup,
                        File(directory, RECORD_FILE),
                    ),
                ) { "Legacy metadata backup could not be restored" }
            }
            return
        }
        // Here the interruption came before the legacy record was backed up, so the whole swap is
        // repeated.
        if (
            valid(current) &&
            validCandidate(candidateRecord)
        ) {
            // The legacy record is still installed beside a valid candidate: redo the swap.
            if (hasBackup) deleteOwnedNestedFile(directory, RECORD_MIGRATION_BACKUP)
            check(
                files.operations.renameDirectoryNoFollow(
                    File(directory, RECORD_FILE),
                    backup,
                ),
            ) { "Interrupted legacy migration could not create its backup" }
            check(
                files.operations.renameDirectoryNoFollow(
                    candidate,
                    File(directory, RECORD_FILE),
                ),
            ) { "Interrupted legacy migration could not install authenticated metadata" }
            check(validCandidate(readStoredRecord(directory)))
            deleteOwnedNestedFile(directory, RECORD_MIGRATION_BACKUP)
            return
        }
        // Only a lone valid candidate can still be installed safely.
        check(
            current == null &&
                backupRecord == null &&
                validCandidate(candidateRecord),
        ) { "Interrupted metadata migration is not safely recoverable" }
        // With no readable record or backup left, the valid candidate is renamed straight into the
        // record name.
        check(
            files.operations.renameDirectoryNoFollow(
                candidate,
                File(directory, RECORD_FILE),
            ),
        )
    }

    // Writes the authenticated encoding through writeOwnedBytes, which replaces an existing record
    // by rename.
    private fun writeRecord(
        directory: File,
        record: SavedDocumentRecord,
        persistedFlags: Int,
        generatedTextChecksum: String,
    ) = writeOwnedBytes(
        directory = directory,
        name = RECORD_FILE,
        bytes = encodeV3Record(
            record = record,
            persistedFlags = persistedFlags,
            generatedTextChecksum = generatedTextChecksum,
        ),
    )

    // Reads any record version from fileName inside directory. The authenticated version goes to
    // parseV3Record; the two legacy versions are parsed here with integrityValidated false.
    // Anything else, including read or parse exceptions, gives null.
    private fun readStoredRecord(
        directory: File,
        fileName: String = RECORD_FILE,
    ): StoredRecord? {
        return try {
            val bytes = readOwnedRegularBytes(directory, fileName) ?: return null
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                val magic = input.readInt()
                // The whole byte array is handed on, not the partly read stream, because
                // parseV3Record reads the magic again itself.
                if (magic == RECORD_V3_MAGIC) {
                    return@use parseV3Record(directory, bytes)
                }
                if (magic != RECORD_MAGIC && magic != RECORD_V2_MAGIC) return null
                val id = input.readUTF()
                val title = input.readUTF()
                val sourceUri = if (input.readBoolean()) input.readUTF() else null
                val savedAtMillis = input.readLong()
                val persistedFlags = input.readInt()
                // Version 2 also stored the generated-text checksum, without authentication.
                val unauthenticatedChecksum = if (magic == RECORD_V2_MAGIC) input.readUTF() else null
                // Only the second legacy version ends with an end marker; in both, trailing bytes
                // make the record invalid.
                if (magic == RECORD_V2_MAGIC && input.readInt() != RECORD_END_MAGIC) return null
                if (input.available() != 0) return null
                if (
                    id.isBlank() ||
                    savedAtMillis < 0L ||
                    sourceUri?.startsWith("content://") == false ||
                    persistedFlags !in setOf(0, 1) ||
                    (persistedFlags != 0 && sourceUri == null) ||
                    unauthenticatedChecksum?.matches(CHECKSUM_PATTERN) == false
                ) {
                    return null
                }
                StoredRecord(
                    directory = directory,
                    record = SavedDocumentRecord(
                        id = id,
                        title = title,
                        sourceUri = sourceUri,
                        savedAtMillis = savedAtMillis,
                    ),
                    persistedFlags = persistedFlags,
                    generatedTextChecksum = unauthenticatedChecksum,
                    integrityValidated = false,
                    generatedTextBytes = null,
                )
            }
        } catch (failure: Exception) {
            null
        }
    }

    // Full check of an entry directory against expectedStorageName: generated text must exist,
    // interrupted migrations are reconciled, the record's id must hash to the name, a stored
    // checksum must match the text, and a legacy record is migrated when allowed. The returned
    // copy carries the text bytes.
    private fun readCompleteStoredRecord(
        directory: File,
        expectedStorageName: String,
        migrateLegacy: Boolean,
    ): StoredRecord? {
        // Missing generated text rejects the entry before any migration work, so such an entry is
        // never migrated.
        val generatedTextBytes = readOwnedRegularBytes(directory, GENERATED_TEXT_FILE)
            ?: return null
        val generatedTextChecksum = generatedTextBytes.contentChecksum()
        recoverRecordMigration(directory, expectedStorageName, generatedTextChecksum)
        val parsed = readStoredRecord(directory)
            ?: return null
        // A record whose id hashes to another name is rejected even if its tag is valid.
        if (!parsed.matchesStorageHash(expectedStorageName)) return null
        if (
            parsed.generatedTextChecksum != null &&
            parsed.generatedTextChecksum != generatedTextChecksum
        ) {
            return null
        }
        // With migrateLegacy false an unauthenticated record is returned as is, with
        // integrityValidated false; save's read-back relies on that flag to reject it.
        val parsedAfterMigration = if (!parsed.integrityValidated && migrateLegacy) {
            migrateLegacyRecord(directory, parsed, expectedStorageName, generatedTextChecksum)
            readStoredRecord(directory)?.takeIf {
                it.integrityValidated &&
                    it.matchesStorageHash(expectedStorageName) &&
                    it.generatedTextChecksum == generatedTextChecksum
            } ?: return null
        } else {
            parsed
        }
        return parsedAfterMigration.copy(generatedTextBytes = generatedTextBytes)
    }

    // Live entries are non-transaction children validated against their own directory name;
    // transaction-prefixed names are never live.
    private fun readValidLiveRecord(directory: File, migrateLegacy: Boolean): StoredRecord? {
        if (directory.name.startsWith(TRANSACTION_PREFIX)) return null
        return readCompleteStoredRecord(
            directory,
            directory.name,
            migrateLegacy,
        )
    }

    // Creates the file if absent; otherwise writes a sibling candidate and renames it over the
    // target, so the file is replaced by one rename instead of rewritten in place. Example:
    // replacing progress.bin writes .progress.bin-write-candidate first.
    private fun writeOwnedBytes(
        directory: File,
        name: String,
        bytes: ByteArray,
    ) {
        // Names are limited to letters, digits, dot, underscore and hyphen, which excludes path
        // separators.
        require(name.matches(OWNED_FILE_NAME_PATTERN)) { "Invalid owned document file name" }
        val target = File(directory, name)
        // Any type other than missing or regular file at the target is refused.
        val existing = nestedTypeNoFollow(directory, target)
        require(existing == DocumentPathType.MISSING || existing == DocumentPathType.REGULAR_FILE)
        if (existing == DocumentPathType.MISSING) {
            check(
                files.operations.writeNewRegularFileNoFollow(
                    directory = directory,
                    name = name,
                    bytes = bytes,
                ),
            ) { "Owned document file could not be created" }
            return
        }
        // A candidate left by an interrupted write is deleted first so the new one can be created.
        val candidateName = ".$name-write-candidate"
        deleteOwnedNestedFile(directory, candidateName)
        check(
            files.operations.writeNewRegularFileNoFollow(
                directory = directory,
                name = candidateName,
                bytes = bytes,
            ),
        ) { "Owned document candidate could not be created" }
        check(
            files.operations.renameDirectoryNoFollow(
                source = File(directory, candidateName),
                destination = target,
            ),
        ) { "Owned document file could not be replaced atomically" }
    }

    private fun readOwnedRegularBytes(directory: File, name: String): ByteArray? =
        files.operations.readRegularFileNoFollow(directory, name)

    // Lowercase hex of the SHA-256 digest, always 64 characters, the form CHECKSUM_PATTERN
    // expects.
    private fun ByteArray.contentChecksum(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(this)
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Writes one 28-byte slot of the 56-byte progress file: magic, version, page index, sentence
    // index, checksum and end marker, big-endian. Existing bytes are kept and padded or cut to 56,
    // so the other slot survives, and the whole file is then replaced through writeOwnedBytes.
    private fun writeProgressSlot(
        file: File,
        version: Long,
        progress: DocumentProgress,
    ) {
        val directory = requireNotNull(file.parentFile)
        val current = readOwnedRegularBytes(directory, file.name)
        val bytes = (current ?: ByteArray(PROGRESS_FILE_SIZE.toInt())).copyOf(
            PROGRESS_FILE_SIZE.toInt(),
        )
        // Versions alternate slots: odd versions go to slot 1 at offset 28, even ones to slot 0 at
        // offset 0.
        val slot = (version % PROGRESS_SLOT_COUNT).toInt()
        ByteBuffer.wrap(bytes).apply {
            (this as Buffer).position(slot * PROGRESS_SLOT_SIZE)
            putInt(PROGRESS_MAGIC)
            putLong(version)
            putInt(progress.pageIndex)
            putInt(progress.sentenceIndex)
            putInt(progress.checksum(version))
            putInt(PROGRESS_END_MAGIC)
        }
        writeOwnedBytes(directory = directory, name = file.name, bytes = bytes)
    }

    // Decodes both slots and returns the one with the highest version; a slot with wrong markers,
    // a bad checksum or too few bytes is skipped, so a damaged newer slot falls back to the older
    // one. Returns null when no slot decodes.
    private fun readProgress(file: File): VersionedProgress? {
        val directory = file.parentFile ?: return null
        val bytes = readOwnedRegularBytes(directory, file.name) ?: return null
        return (0 until PROGRESS_SLOT_COUNT).mapNotNull { slot ->
            if (bytes.size < (slot + 1) * PROGRESS_SLOT_SIZE) return@mapNotNull null
            // Only EOFException and IllegalArgumentException count as an unreadable slot; any
            // other exception propagates to the caller.
            runCatching {
                DataInputStream(
                    ByteArrayInputStream(
                        bytes,
                        slot * PROGRESS_SLOT_SIZE,
                        PROGRESS_SLOT_SIZE,
                    ),
                ).use { input ->
                    if (input.readInt() != PROGRESS_MAGIC) {
                        return@use null
                    }
                    val version = input.readLong()
                    val progress = DocumentProgress(
                        pageIndex = input.readInt(),
                        sentenceIndex = input.readInt(),
                    )
                    if (
                        input.readInt() != progress.checksum(version) ||
                        input.readInt() != PROGRESS_END_MAGIC
                    ) {
                        return@use null
                    }
                    VersionedProgress(version, progress)
                }
            }.getOrElse { failure ->
                if (failure !is EOFException && failure !is IllegalArgumentException) {
                    throw failure
                }
                null
            }
        }.maxByOrNull { it.version }
    }

    // A keyless XOR of the two markers, the version's hash code and both indices. Example: for
    // version 2 the Long hash code is 2, so the value is the two markers XORed with 2, the page
    // index and the sentence index.
    private fun DocumentProgress.checksum(version: Long): Int =
        PROGRESS_MAGIC xor
            version.hashCode() xor
            pageIndex xor
            sentenceIndex xor
            PROGRESS_END_MAGIC

    // Stores the value as eight big-endian bytes in .created-at inside a temporary session
    // directory.
    private fun writeTemporaryLong(directory: File, value: Long) {
        val bytes = ByteArrayOutputStream().use { raw ->
            DataOutputStream(raw).use { output -> output.writeLong(value) }
            raw.toByteArray()
        }
        writeOwnedBytesInRoot(
            directory = directory,
            name = CREATED_AT_FILE,
            bytes = bytes,
            root = temporaryRoot,
        )
    }

    // A missing file, a file shorter than eight bytes or a read error yields null, which makes
    // cleanup fall back to the last-modified time.
    private fun readTemporaryLong(directory: File): Long? = try {
        files.operations.readRegularFileNoFollow(directory, CREATED_AT_FILE)?.let { bytes ->
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                input.readLong()
            }
        }
    } catch (failure: Exception) {
        null
    }

    // Variant of writeOwnedBytes for a given root: an existing regular file is deleted and then
    // created again rather than replaced by rename.
    private fun writeOwnedBytesInRoot(
        directory: File,
        name: String,
        bytes: ByteArray,
        root: File,
    ) {
        require(ownedTypeNoFollow(directory, root) == DocumentPathType.DIRECTORY)
        val target = File(directory, name)
        val existing = nestedTypeNoFollow(directory, target, root)
        require(existing == DocumentPathType.MISSING || existing == DocumentPathType.REGULAR_FILE)
        if (existing != DocumentPathType.MISSING) {
            deleteOwnedNestedFile(directory, name, root)
        }
        check(
            files.operations.writeNewRegularFileNoFollow(
                directory = directory,
                name = name,
                bytes = bytes,
            ),
        )
    }

    // Encodes the mode's wire value, URI, flags and storage hash, framed and authenticated like a
    // record but with the journal's own magic, version and domain string.
    private fun writeGrantJournal(directory: File, journal: GrantJournal) {
        val payload = ByteArrayOutputStream().use { raw ->
            DataOutputStream(raw).use { output ->
                output.writeInt(journal.mode.wireValue)
                output.writeUTF(journal.uri)
                output.writeInt(journal.flags)
                output.writeUTF(journal.storageHash)
            }
            raw.toByteArray()
        }
        val authenticated = grantJournalIntegrity(payload)
        val encoded = ByteArrayOutputStream().use { raw ->
            DataOutputStream(raw).use { output ->
                output.writeInt(GRANT_JOURNAL_MAGIC)
                output.writeInt(GRANT_JOURNAL_VERSION)
                output.writeInt(payload.size)
                output.write(payload)
                output.writeInt(authenticated.size)
                output.write(authenticated)
                output.writeInt(GRANT_JOURNAL_END_MAGIC)
            }
            raw.toByteArray()
        }
        writeOwnedBytes(
            directory = directory,
            name = GRANT_JOURNAL_FILE,
            bytes = encoded,
        )
    }

    private fun readGrantJournal(directory: File): GrantJournal? {
        return try {
            val bytes = readOwnedRegularBytes(directory, GRANT_JOURNAL_FILE)
                ?: return null
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                if (
                    input.readInt() != GRANT_JOURNAL_MAGIC ||
                    input.readInt() != GRANT_JOURNAL_VERSION
                ) {
                    return null
                }
                val payloadSize = input.readInt()
                if (
                    payloadSize !in 1..MAX_GRANT_JOURNAL_PAYLOAD_BYTES ||
                    payloadSize > input.available()
                ) {
                    return null
                }
                val payload = ByteArray(payloadSize)
                    .also(input::readFully)
                if (input.readInt() != SHA256_BYTES) {
                    return null
                }
                val integrity = ByteArray(SHA256_BYTES)
                    .also(input::readFully)
                if (
                    input.readInt() != GRANT_JOURNAL_END_MAGIC ||
                    input.available() != 0 ||
                    !MessageDigest.isEqual(
                        integrity,
                        grantJournalIntegrity(payload),
                    )
                ) {
                    return null
                }
                // An unknown mode value returns null from readGrantJournal directly; a decoded
                // journal failing the field rules becomes null through takeIf.
                DataInputStream(ByteArrayInputStream(payload)).use { body ->
                    return@use GrantJournal(
                        mode = GrantAcquisitionMode.fromWireValue(
                            body.readInt(),
                        ) ?: return null,
                        uri = body.readUTF(),
                        flags = body.readInt(),
                        storageHash = body.readUTF(),
                    ).takeIf {
                        body.available() == 0 &&
                            it.uri.startsWith("content://") &&
                            it.flags == 1 &&
                            it.storageHash.matches(STORAGE_NAME_PATTERN)
                    }
                }
            }
        } catch (failure: Exception) {
            null
        }
    }

    // Separates an absent journal, returned as null, from a present but unreadable one, which
    // throws so the caller stops before deleting anything and the journal stays for a later pass.
    private fun authenticatedGrantJournalOrFail(directory: File): GrantJournal? {
        val journalPresent =
            files.operations.typeNoFollow(File(directory, GRANT_JOURNAL_FILE)) != DocumentPathType.MISSING
        val parsed = readGrantJournal(directory)
        check(!journalPresent || parsed != null) {
            "Corrupt grant journal must remain retryable"
        }
        return parsed
    }

    // Same construction as recordIntegrity with the journal's domain string and markers.
    private fun grantJournalIntegrity(payload: ByteArray): ByteArray {
        val authenticatedBytes = ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeUTF(GRANT_JOURNAL_INTEGRITY_DOMAIN)
                output.writeInt(GRANT_JOURNAL_MAGIC)
                output.writeInt(GRANT_JOURNAL_VERSION)
                output.writeInt(payload.size)
                output.write(payload)
                output.writeInt(GRANT_JOURNAL_END_MAGIC)
            }
            bytes.toByteArray()
        }
        val integrity = files.authenticate(authenticatedBytes)
        check(integrity.size == SHA256_BYTES) {
            "Grant journal HMAC has an invalid length"
        }
        return integrity
    }

    // Removes an entry that did not validate. A readable journal decides the grant: it must belong
    // to this entry by hash, a shared one needs another live reference, and an exclusive one with
    // no other live reference has its grant released and confirmed gone before deletion. Without a
    // journal, the entry is deleted only if its record file does not begin with any known record
    // magic.
    private fun cleanupInvalidEntry(directory: File) {
        // A journal that is present but unreadable blocks deletion so its grant is not stranded.
        val fileExists =
            files.operations.typeNoFollow(File(directory, GRANT_JOURNAL_FILE)) != DocumentPathType.MISSING
        val journal = readGrantJournal(directory)
        check(!fileExists || journal != null) { "Corrupt grant journal must remain retryable" }
        journal?.let {
            // The journal's hash must equal the hash inside a transaction name or the directory
            // name itself.
            check(it.storageHash == transactionHash(directory) || it.storageHash == directory.name) {
                "Grant journal does not belong to this owned entry"
            }
            val authenticatedReferenceExists = hasActiveGrantReference(
                uri = it.uri,
                flags = it.flags,
                excluding = directory,
            )
            check(
                it.mode != GrantAcquisitionMode.SHARED_REACQUIRED ||
                    authenticatedReferenceExists,
            ) { "Shared grant journal has no authenticated owner" }
            if (
                it.mode == GrantAcquisitionMode.EXCLUSIVE_NEW &&
                !authenticatedReferenceExists
            ) {
                if (files.has(it.uri, it.flags)) {
                    files.release(it.uri, it.flags)
                }
                check(!files.has(it.uri, it.flags)) {
                    "Exclusive transaction grant is still held"
                }
            }
            deleteOwned(directory, savedRoot)
            return
        }
        // Only the first four bytes are read; a missing file or one shorter than four bytes counts
        // as not installed.
        val recordAppearsInstalled = readOwnedRegularBytes(directory, RECORD_FILE)
            ?.takeIf { it.size >= Int.SIZE_BYTES }
            ?.let { bytes ->
                DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                    input.readInt()
                }
            }.let { it == RECORD_MAGIC || it == RECORD_V2_MAGIC || it == RECORD_V3_MAGIC }
        check(!recordAppearsInstalled) {
            "Corrupt permission-driving metadata must remain recoverable"
        }
        deleteOwned(directory, savedRoot)
    }

    // Replaced through writeOwnedBytes; the file's presence alone marks an entry as being deleted.
    private fun writeDeletionState(directory: File, state: String) {
        writeOwnedBytes(
            directory = directory,
            name = DELETION_STATE_FILE,
            bytes = state.encodeToByteArray(),
        )
    }

    // The marker's text, or null when the file is absent; most callers test only for null, while
    // deleteStoredEntry also compares against released.
    private fun deletionState(directory: File): String? = readOwnedRegularBytes(directory, DELETION_STATE_FILE)?.decodeToString()

    // Deletes one file inside an owned entry, checking the path layout before and after; an absent
    // file returns at once, so repeated calls are harmless.
    private fun deleteOwnedNestedFile(
        directory: File,
        name: String,
        root: File = savedRoot,
    ) {
        val target = File(directory, name)
        if (nestedTypeNoFollow(directory, target, root) == DocumentPathType.MISSING) return
        check(
            files.operations.deleteEntryNoFollow(target),
        ) { "Owned document file could not be deleted" }
        check(
            nestedTypeNoFollow(directory, target, root) ==
                DocumentPathType.MISSING,
        ) { "Owned document file remains after deletion" }
    }

    // Deletes a direct child of root, returning early when it is absent and failing if it is still
    // there afterwards.
    private fun deleteOwned(target: File, root: File) {
        if (ownedTypeNoFollow(target, root) == DocumentPathType.MISSING) return
        check(
            files.operations.deleteEntryNoFollow(target),
        ) { "Owned path could not be deleted" }
        check(
            ownedTypeNoFollow(target, root) == DocumentPathType.MISSING,
        ) { "Owned path remains after deletion" }
    }

    // Hashes the UTF-8 bytes with SHA-256 and renders lowercase hex, always 64 characters matching
    // STORAGE_NAME_PATTERN; any id, including one containing '/' or '..', becomes a single flat
    // directory name.
    private fun String.storageName(): String {
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    // Decoded grant journal; storageHash ties it to the entry whose save acquired the grant.
    private data class GrantJournal(
        val mode: GrantAcquisitionMode,
        val uri: String,
        val flags: Int,
        val storageHash: String,
    )

    // Wire values 1 and 2 are what journals store; fromWireValue returns null for any other
    // number.
    private enum class GrantAcquisitionMode(val wireValue: Int) {
        EXCLUSIVE_NEW(1),
        SHARED_REACQUIRED(2),
        ;

        companion object {
            fun fromWireValue(value: Int): GrantAcquisitionMode? = entries.find { it.wireValue == value }
        }
    }

    // A parsed record with the directory it came from and what was checked; integrityValidated is
    // true only for the authenticated format, and generatedTextBytes is filled only by
    // readCompleteStoredRecord.
    internal data class StoredRecord(
        val directory: File,
        val record: SavedDocumentRecord,
        val persistedFlags: Int,
        val generatedTextChecksum: String?,
        val integrityValidated: Boolean,
        val generatedTextBytes: ByteArray?,
    ) {
        /** True when this record holds a persisted grant for [uri] with exactly [flags]. */
        fun hasGrant(uri: String?, flags: Int): Boolean = record.sourceUri == uri &&
            uri != null &&
            persistedFlags != 0 &&
            persistedFlags == flags

        /** A migrated legacy record carries neither a source URI nor a persisted grant. */
        fun isNeutralizedLegacyMigration(): Boolean = record.sourceUri == null &&
            persistedFlags == 0

        /**
         * Recomputes the id's hash and compares it with a directory or journal storage name.
         */
        fun matchesStorageHash(hash: String): Boolean = storageHash(record.id) == hash

        private fun storageHash(value: String): String {
            val digest = MessageDigest
                .getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
            return digest.joinToString(separator = "") { "%02x".format(it) }
        }
    }

    // A decoded progress slot with its version, for choosing the newest.
    private data class VersionedProgress(
        val version: Long,
        val progress: DocumentProgress,
    )

    companion object {
        /**
         * Default retention limit; enforceRetention deletes the oldest entries beyond it.
         */
        const val DEFAULT_MAX_SAVED_DOCUMENTS = 20
        /**
         * 24 × 60 × 60 × 1,000 = 86,400,000 ms, one day.
         */
        const val DEFAULT_TEMPORARY_SESSION_LIFETIME_MILLIS = 24L * 60L * 60L * 1_000L

        /**
         * File names inside an entry; names starting with a dot are internal markers and journals.
         */
        private const val RECORD_FILE = "record.bin"
        private const val GENERATED_TEXT_FILE = "generated-text.txt"
        private const val PROGRESS_FILE = "progress.bin"
        private const val CREATED_AT_FILE = ".created-at"
        private const val DELETION_STATE_FILE = ".deletion-state"
        /**
         * Values of the deletion-state file: pending is written before any grant release, released
         * after it.
         */
        private const val DELETION_PENDING = "pending"
        private const val DELETION_RELEASED = "released"
        /**
         * Directory names with this prefix are transaction artifacts and are never treated as live
         * entries.
         */
        private const val TRANSACTION_PREFIX = ".transaction-"
        private const val GRANT_JOURNAL_FILE = ".grant-journal"
        private const val RECORD_MIGRATION_CANDIDATE =
            ".record-migration-candidate"
        private const val RECORD_MIGRATION_BACKUP =
            ".record-migration-backup"
        /**
         * Upper bound for the record payload, 262,144 bytes.
         */
        private const val MAX_RECORD_PAYLOAD_BYTES = 256 * 1024
        private const val GRANT_JOURNAL_VERSION = 1
        private const val MAX_GRANT_JOURNAL_PAYLOAD_BYTES = 16 * 1024
        /**
         * Slot layout: 4-byte magic, 8-byte version, three 4-byte ints and a 4-byte end marker
         * make 28 bytes; two slots make 56.
         */
        private const val PROGRESS_SLOT_SIZE = 28
        private const val PROGRESS_FILE_SIZE = 56L

        // ASCII tags "WNDR", "WND2", "WND3", "ENDR", "WPRG", "WNGJ", "ENDJ", "ENDP".
        private const val RECORD_MAGIC = 0x574E_4452
        private const val RECORD_V2_MAGIC = 0x574E_4432
        private const val RECORD_V3_MAGIC = 0x574E_4433
        private const val RECORD_V3_VERSION = 3
        private const val RECORD_INTEGRITY_DOMAIN =
            "wangnuni.document.record.v3"
        /**
         * Length every authentication tag must have, checked on write and on read.
         */
        private const val SHA256_BYTES = 32
        private const val RECORD_END_MAGIC = 0x454E_4452
        private const val PROGRESS_MAGIC = 0x5750_5247
        private const val GRANT_JOURNAL_MAGIC = 0x574E_474A
        private const val GRANT_JOURNAL_INTEGRITY_DOMAIN =
            "wangnuni.document.grant-journal.v1"
        private const val GRANT_JOURNAL_END_MAGIC = 0x454E_444A
        private const val PROGRESS_END_MAGIC = 0x454E_4450
        private const val PROGRESS_SLOT_COUNT = 2
        /**
         * Room for staging and backup directories beyond the retention limit before saves are
         * refused.
         */
        private const val MAX_TRANSACTION_ARTIFACTS = 4
        /**
         * Both patterns accept exactly 64 lowercase hex characters, the output of storageName and
         * contentChecksum.
         */
        private val STORAGE_NAME_PATTERN = Regex("[0-9a-f]{64}")
        private val CHECKSUM_PATTERN = Regex("[0-9a-f]{64}")
        private val OWNED_FILE_NAME_PATTERN = Regex("[A-Za-z0-9._-]+")
        /**
         * Keyed by absolute filesDir path; entries are never removed, so every store for a path
         * reuses one lock.
         */
        private val PROCESS_LOCKS = ConcurrentHashMap<String, Any>()

        private fun processLockFor(filesDir: File): Any = PROCESS_LOCKS.computeIfAbsent(filesDir.absolutePath) {
            Any()
        }
    }
}

/**
 * True for a non-empty single path component: not . or .., no NUL character and no '/'. Example:
 * "notes.pdf" passes, while "a/b" and ".." fail.
 */
fun String.isAndroidOwnedComponent(): Boolean =
    isNotEmpty() &&
        this != "." &&
        this != ".." &&
        !contains('\u0000') &&
        !contains('/')
