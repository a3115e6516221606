/*
 * Runs every repository operation under Robolectric against the real database that
 * CobbleBucketApplication.onCreate builds, then checks the results through the repository's own
 * reads and the DAO. The database is closed after each test. Events are compared as sorted type
 * names, so their stored order is never checked. Refusals are checked both by the null return and
 * by the warning text captured in ShadowLog.
 */
package com.valnevel.cobblebucket.data

import android.database.sqlite.SQLiteDatabase
import com.valnevel.cobblebucket.CobbleBucketApplication
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import unnamed.qz0
import unnamed.te
import unnamed.va

// Each job through the repository that the app's own start builds.
@RunWith(RobolectricTestRunner::class)
class CobbleBucketRepositoryTest {
    /**
     * Robolectric has already run onCreate, so the repository is ready here; the cast needs the
     * manifest to name this Application class.
     */
    private val app = RuntimeEnvironment.getApplication() as CobbleBucketApplication
    private val repo = app.repository

    @After
    fun closeDatabase() = app.database.close()

    /**
     * Builds a pending image whose id doubles as its name, so a1 yields the display name a1.jpg,
     * which later appears as an event detail.
     */
    private fun pending(id: String) = qz0(id, "IMAGE", "$id.jpg", "content://photos/$id", "image/jpeg")

    /**
     * Reads one thought with its children; the !! makes a missing thought fail the test at once.
     */
    private suspend fun aggregate(id: String) = repo.thoughtForExport(id)!!

    private suspend fun types(id: String) = aggregate(id).events.map { it.type }.sorted()

    /**
     * Matches the exact message text, so changing a repository message breaks these checks.
     */
    private fun reported(message: String) = ShadowLog.getLogs().any { it.msg == message }

    // The start, as the README runs it: the app's repository saves to the app's database file.
    @Test
    fun appStartsAndSavesToItsDatabaseFile() = runBlocking {
        val id = repo.saveOriginal("First cobble")!!
        assertEquals(listOf(id), repo.observeActiveThoughts().first().map { it.id })
        // Opens the file directly, outside Room, to prove the row reached disk under the name the
        // app passes to Room.
        val file = SQLiteDatabase.openDatabase(app.getDatabasePath("cobblebucket.db").path, null, 0)
        file.rawQuery("SELECT originalText FROM thoughts WHERE id = ?", arrayOf(id)).use {
            assertTrue(it.moveToFirst())
            assertEquals("First cobble", it.getString(0))
        }
        file.close()
        println("Started; thought $id read back from ${file.path}")
    }

    @Test
    fun captureSavesThoughtWithAttachmentsAndEvents() = runBlocking {
        val id = repo.saveOriginal("Buy cobbles", listOf(pending("a1"), pending("a2")))!!
        val saved = aggregate(id)
        assertEquals(listOf(te.INBOX.name, 1, "ANDROID_APP"), saved.thought.run { listOf(bucket, schemaVersion, captureMethod) })
        assertEquals(listOf("a1" to null, "a2" to null), saved.attachments.map { it.id to it.additionId }.sortedBy { it.first })
        assertEquals(listOf("ATTACHMENT_ADDED", "CREATED", "SAVED"), types(id))
        // Two attachments give one summary event with the count, not one event each.
        assertEquals("2 attachment(s) saved with original", saved.events.single { it.type == "ATTACHMENT_ADDED" }.detail)
        // All events share the thought's capture instant and offset, so one timestamp serves the
        // whole save.
        assertEquals(
            setOf(saved.thought.capturedAtEpochMillis to saved.thought.timezoneOffsetMinutes),
            saved.events.map { it.occurredAtEpochMillis to it.timezoneOffsetMinutes }.toSet(),
        )
        // Text of only spaces is accepted, while the empty string is refused in the next test.
        assertEquals(listOf("CREATED", "SAVED"), types(repo.saveOriginal("   ")!!))
    }

    @Test
    fun refusalsReportTheirMessageAndWriteNothing() = runBlocking {
        assertNull(repo.saveOriginal(""))
        assertTrue(reported("A thought cannot be empty"))
        // An empty export shows that the refused save wrote no row.
        assertTrue(repo.allForExport().isEmpty())

        val id = repo.saveOriginal("Thought")!!
        assertNull(repo.addAddition(id, ""))
        assertTrue(reported("An addition cannot be empty"))
        assertNull(repo.addAddition("missing", "text"))
        assertTrue(reported("Thought not found"))
        assertNull(repo.addAttachment("missing", null, pending("a1")))
        repo.moveThought("missing", te.FILED)
        repo.archive("missing")
        repo.restore("missing")
        repo.deferArchiveReview("missing")
        // Two events means only CREATED and SAVED exist, so none of the calls on a missing thought
        // wrote to this thought.
        assertEquals(2, aggregate(id).events.size)
    }

    @Test
    fun additionAndItsAttachmentRecordTheirEvents() = runBlocking {
        val id = repo.saveOriginal("Thought")!!
        val additionId = repo.addAddition(id, "More")!!
        assertEquals("a1", repo.addAttachment(id, additionId, pending("a1")))
        val saved = aggregate(id)
        assertEquals("More", saved.additions.single().text)
        assertEquals(additionId, saved.attachments.single().additionId)
        // An addition's event carries its id as detail, while a single attachment's event carries
        // its display name.
        assertEquals(additionId, saved.events.single { it.type == "ADDITION_CREATED" }.detail)
        assertEquals("a1.jpg", saved.events.single { it.type == "ATTACHMENT_ADDED" }.detail)
    }

    @Test
    fun moveFilesOrMovesAndSameBucketWritesNothing() = runBlocking {
        val id = repo.saveOriginal("Thought")!!
        repo.moveThought(id, te.INBOX)
        assertEquals(listOf("CREATED", "SAVED"), types(id))
        repo.moveThought(id, te.FILED)
        repo.moveThought(id, te.INBOX)
        // Leaving INBOX for FILED logs FILED, the move back logs MOVED, and both record the from
        // and to buckets.
        assertEquals(
            listOf("FILED" to "INBOX-FILED", "MOVED" to "FILED-INBOX"),
            aggregate(id).events.filter { it.fromBucket != null }.map { it.type to "${it.fromBucket}-${it.toBucket}" }.sortedBy { it.first },
        )
    }

    @Test
    fun archiveAndRestoreLogFirstArchiveThenReArchive() = runBlocking {
        val id = repo.saveOriginal("Thought")!!
        repo.restore(id)
        assertEquals(listOf("CREATED", "SAVED"), types(id))
        repo.archive(id)
        val archivedAt = aggregate(id).thought.archivedAtEpochMillis
        // A second archive while archived keeps the first timestamp and adds no event.
        repo.archive(id)
        assertEquals(archivedAt, aggregate(id).thought.archivedAtEpochMillis)
        assertEquals(listOf("ARCHIVED", "CREATED", "SAVED"), types(id))
        repo.restore(id)
        repo.archive(id)
        repo.restore(id)
        repo.archive(id)
        // Only the first archive ever is ARCHIVED; later ones after a restore are RE_ARCHIVED.
        assertEquals(listOf("ARCHIVED", "CREATED", "RESTORED", "RESTORED", "RE_ARCHIVED", "RE_ARCHIVED", "SAVED"), types(id))
    }

    @Test
    fun reviewListsArchivedThoughtsFromTheBoundaryUnlessDeferred() = runBlocking {
        val id = repo.saveOriginal("Thought")!!
        repo.archive(id)
        // Due exactly va.a after archiving: one millisecond earlier excludes the thought, and the
        // boundary itself includes it.
        val due = Instant.ofEpochMilli(aggregate(id).thought.archivedAtEpochMillis!!).plus(va.a)
        assertTrue(repo.eligibleArchived(due.minusMillis(1)).isEmpty())
        assertEquals(listOf(id), repo.eligibleArchived(due).map { it.id })

        // Archived long ago, so only the deferral keeps it out of the review.
        app.database.dao().markArchived(id, Instant.now().minus(va.a).minus(va.b).toEpochMilli())
        repo.deferArchiveReview(id)
        // The deferral then decides alone: it ends va.b after deferring, with the same inclusive
        // boundary.
        val expires = Instant.ofEpochMilli(aggregate(id).thought.archiveReviewDeferredAtEpochMillis!!).plus(va.b)
        assertTrue(repo.eligibleArchived(expires.minusMillis(1)).isEmpty())
        assertEquals(listOf(id), repo.eligibleArchived(expires).map { it.id })
    }

    @Test
    fun browseSearchViewAndExport() = runBlocking {
        val inbox = repo.saveOriginal("Granite cobbles", listOf(pending("a1")))!!
        val filed = repo.saveOriginal("Path")!!
        val archived = repo.saveOriginal("Gravel")!!
        repo.addAddition(filed, "use granite")
        repo.moveThought(filed, te.FILED)
        repo.archive(archived)
        // Archived thoughts drop out of the active lists but stay searchable.
        assertEquals(setOf(inbox, filed), repo.observeActiveThoughts().first().map { it.id }.toSet())
        assertEquals(listOf(filed), repo.observeBucket(te.FILED).first().map { it.id })
        assertEquals(listOf(archived), repo.observeArchivedThoughts().first().map { it.id })
        // The lowercase granite matches the original Granite text and the filed thought's
        // addition, so matching ignores case.
        assertEquals(setOf(inbox, filed), repo.search("granite").first().map { it.id }.toSet())
        assertEquals(listOf(archived), repo.search("grav").first().map { it.id })

        val viewed = repo.observeThought(filed).first()!!
        // The filed thought holds one addition and four events: CREATED, SAVED, ADDITION_CREATED
        // and FILED.
        assertEquals(listOf(1, 0, 4), viewed.run { listOf(additions.size, attachments.size, events.size) })
        assertEquals(viewed, repo.thoughtForExport(filed))
        assertEquals(viewed, repo.allForExport().single { it.thought.id == filed })
    }
}
