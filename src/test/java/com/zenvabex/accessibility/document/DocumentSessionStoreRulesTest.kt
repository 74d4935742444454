/*
 * Tests DocumentSessionStore's persistence rules against real files in a JUnit temporary folder.
 * The rules covered are refusing damaged or foreign-key records, keeping only the newest
 * documents, a two-slot progress file, picker grants shared between documents, recovery from a
 * save stopped mid-rename, and expiry of temporary sessions. Every store comes from store(), which
 * wires documentSessionFiles to the shared HeldGrants, the shared
 * PathDocumentSessionFileOperations and a clock that reads the mutable now field. Opening a second
 * store on the same folder is how a test checks what survived on disk.
 */
package com.zenvabex.accessibility.document

import java.io.File
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DocumentSessionStoreRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Milliseconds the store's clock returns. saveAt sets it to order saves, and the expiry test
     * moves it forward across the session lifetime.
     */
    private var now = 1_000L
    private val grants = HeldGrants()
    private val operations = PathDocumentSessionFileOperations()
    /**
     * These are getters because TemporaryFolder.root throws until the rule has created the folder,
     * which happens after the properties are initialised.
     */
    private val filesDir get() = File(folder.root, "files")
    private val cacheDir get() = File(folder.root, "cache")
    /**
     * Each saved document is one child directory here, which the tests count and search with
     * entryOf.
     */
    private val savedRoot get() = File(filesDir, "document_reader/saved")

    /**
     * Returns a new store over the same directories on each call. The default limit comes from the
     * store, and the grant test passes 1 so that a second save evicts the first.
     */
    private fun store(maxSavedDocuments: Int = DocumentSessionStore.DEFAULT_MAX_SAVED_DOCUMENTS) =
        DocumentSessionStore(
            documentSessionFiles(filesDir, cacheDir, grants, operations),
            clock = { now },
            maxSavedDocuments = maxSavedDocuments,
        )

    /**
     * Moves the clock to millis, opens a temporary session named session and saves a one-page
     * document whose text is the id plus a fixed suffix. Flags are 0x41 only when a picker URI is
     * given, and the lowest bit of 0x41 is what makes the persist callback record the grant.
     */
    private fun DocumentSessionStore.saveAt(millis: Long, id: String, pickerUri: String? = null): SavedDocumentRecord {
        now = millis
        startTemporarySession("session")
        return save(readableDocument(id, "$id 본문입니다."), "session", pickerUri, if (pickerUri == null) 0 else 0x41)
    }

    /**
     * Finds an entry by its generated text because the store picks the directory names. single
     * throws when no entry matches or more than one does.
     */
    private fun entryOf(id: String) =
        savedRoot.listFiles()!!.single { File(it, "generated-text.txt").readText() == "$id 본문입니다." }

    @Test
    fun recordsFailingTheirMacOrTextChecksumAreRefused() {
        store().use { store ->
            listOf("a", "b", "c").forEachIndexed { index, id -> store.saveAt(10L + index, id) }
            // One byte of a's title inside the authenticated payload, and b's text behind its checksum.
            File(entryOf("a"), "record.bin").apply { writeBytes(readBytes().also { it[20] = (it[20] + 1).toByte() }) }
            File(entryOf("b"), "generated-text.txt").writeText("바뀐 본문")
        }
        // The reopened store reads the damaged entries from disk. a is refused for its altered
        // record and b for its altered text, which leaves only c.
        store().use { store ->
            assertEquals(listOf("c"), store.savedDocuments().map { it.id })
            assertFalse(store.hasSavedDocument("a"))
            assertNull(store.generatedText("b"))
        }
        // A record is only as good as the key that signed it.
        val otherKey = SecretKeyDocumentMacProvider(SecretKeySpec(ByteArray(32) { 7 }, "HmacSHA256"))
        // Same directories, but signed with a key other than the Keystore-backed one that wrote
        // the records. No record verifies, so the list comes back empty.
        val otherFiles = DocumentSessionFiles(filesDir, cacheDir, operations = operations, macProvider = otherKey)
        DocumentSessionStore(otherFiles).use { assertEquals(emptyList<SavedDocumentRecord>(), it.savedDocuments()) }
    }

    @Test
    fun retentionKeepsTheTwentyNewestNewestFirst() {
        store().use { store ->
            (1..21).forEach { store.saveAt(it.toLong(), "d$it") }
            // d1 to d21 were saved at clock 1 to 21. The default limit keeps d21 down to d2,
            // newest first, so d1 is dropped and exactly 20 entry directories remain.
            assertEquals((21 downTo 2).map { "d$it" }, store.savedDocuments().map { it.id })
            assertFalse(store.hasSavedDocument("d1"))
            assertEquals(20, savedRoot.list()!!.size)
        }
    }

    @Test
    fun progressFallsBackToTheEarlierSlotWhenTheLatestIsTorn() {
        store().use { store ->
            store.saveAt(10L, "p")
            store.saveProgress("p", pageIndex = 2, sentenceIndex = 5)
            store.saveProgress("p", pageIndex = 3, sentenceIndex = 7)
            assertEquals(DocumentProgress(3, 7), store.loadProgress("p"))
            // The second version went to slot 0 (bytes 0 to 27); a torn write leaves zeros there.
            File(entryOf("p"), "progress.bin").apply { writeBytes(readBytes().also { it.fill(0, 0, 28) }) }
            // The two progress saves went to different slots. Zeroing slot 0 leaves slot 1 holding
            // the first save, (2, 5), and loadProgress falls back to it.
            assertEquals(DocumentProgress(2, 5), store.loadProgress("p"))
        }
    }

    @Test
    fun pickerGrantIsKeptWhileADocumentHoldsItAndReleasedWithTheLast() {
        val uri = "content://picker/document/1"
        // With a limit of 1 the second save evicts the first. The grant survives because the
        // second document holds the same URI, and clearing the last holder releases it.
        store(maxSavedDocuments = 1).use { store ->
            store.saveAt(10L, "first", uri)
            assertEquals(setOf(uri), grants.uris)
            // A completed save leaves no grant journal in its entry.
            assertFalse(File(entryOf("first"), ".grant-journal").exists())
            // Retention drops the first document, but the second still holds the same grant.
            store.saveAt(20L, "second", uri)
            assertEquals(listOf("second"), store.savedDocuments().map { it.id })
            assertEquals(setOf(uri), grants.uris)
            store.clearSavedDocuments()
            assertEquals(emptySet<String>(), grants.uris)
            assertEquals(0, savedRoot.list()!!.size)
            assertNull(store.generatedText("second"))
        }
    }

    @Test
    fun grantJournalOfASaveInterruptedBeforeInstallReleasesTheNewGrant() {
        val uri = "content://picker/document/2"
        // Only a rename whose source name ends in -new throws. The asserts below show the entry
        // directory and its grant journal already on disk and the grant already held.
        operations.crashOnRename = { it.name.endsWith("-new") }
        val interrupted = store()
        runCatching { interrupted.saveAt(10L, "torn", uri) }.also { assertTrue(it.exceptionOrNull() is SimulatedCrash) }
        assertEquals(setOf(uri), grants.uris)
        assertTrue(File(savedRoot.listFiles()!!.single(), ".grant-journal").exists())
        operations.crashOnRename = null
        // Opening a new store acts on the leftover journal: it releases the grant and removes the
        // unfinished entry.
        store().use { store ->
            assertEquals(emptySet<String>(), grants.uris)
            assertEquals(0, savedRoot.list()!!.size)
            assertFalse(store.hasSavedDocument("torn"))
        }
    }

    @Test
    fun temporarySessionsExpireAfterADay() {
        val day = DocumentSessionStore.DEFAULT_TEMPORARY_SESSION_LIFETIME_MILLIS
        store().use { store ->
            val old = store.startTemporarySession("old")
            // old starts at 1000 and fresh at 1000 plus the lifetime minus 1. One millisecond
            // later old is exactly a lifetime old and is removed, while fresh is 1 ms old and
            // stays, so an age equal to the lifetime counts as expired.
            now += day - 1
            val fresh = store.startTemporarySession("fresh")
            now += 1
            store.cleanupExpiredTemporarySessions()
            assertFalse(old.exists())
            assertTrue(fresh.isDirectory)
        }
    }
}
