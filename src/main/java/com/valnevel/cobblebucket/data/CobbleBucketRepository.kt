/*
 * Records thoughts, their additions and attachments in a Room database, and writes an event row
 * for each change. Each write method checks its input, reads one instant from the injected clock
 * and the matching UTC offset from the zone, then writes the data row and its event in one
 * transaction so they succeed or fail together. Reads are passed straight through as DAO flows or
 * lists. `deferArchiveReview` is the only mutating method that writes no event. Injecting the
 * clock, zone and id generator lets callers fix time and ids.
 */
package com.valnevel.cobblebucket.data

import androidx.room.withTransaction
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import unnamed.qz0
import unnamed.r00
import unnamed.te
import unnamed.va
import unnamed.wa
import unnamed.y00

/**
 * `newId` supplies ids for thoughts, additions and every event, so one `saveOriginal` call invokes
 * it at least three times.
 */
class CobbleBucketRepository(
    private val database: CobbleBucketDatabase,
    private val clock: Clock = Clock.systemUTC(),
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    // The DAO is fetched once at construction and reused by every method.
    private val dao: CobbleBucketDao = database.dao()

    fun observeActiveThoughts(): Flow<List<ThoughtEntity>> = dao.observeActiveThoughts()

    fun observeBucket(bucket: te): Flow<List<ThoughtEntity>> = dao.observeBucket(bucket.name)

    fun observeArchivedThoughts(): Flow<List<ThoughtEntity>> = dao.observeArchivedThoughts()

    fun search(query: String): Flow<List<ThoughtEntity>> = dao.searchAll(query)

    fun observeThought(thoughtId: String): Flow<ThoughtAggregate?> = dao.observeAggregate(thoughtId)

    suspend fun saveOriginal(
        text: String,
        attachments: List<qz0> = emptyList(),
    ): String? {
        // Only the exact empty string is rejected; text made only of spaces is saved.
        if (text.isEmpty()) {
            wa.n("A thought cannot be empty")
            return null
        }

        // The id, instant and offset are taken once so the thought, its events and any attachments
        // all share the same timestamp.
        val thoughtId = newId()
        val now = clock.instant()
        val offset = offsetMinutes(now)
        database.withTransaction {
            dao.insertThought(
                ThoughtEntity(
                    id = thoughtId,
                    originalText = text,
                    capturedAtEpochMillis = now.toEpochMilli(),
                    timezoneOffsetMinutes = offset,
                    schemaVersion = CURRENT_SCHEMA_VERSION,
                    captureMethod = "ANDROID_APP",
                ),
            )
            // Two events are written for one capture, both with the capture instant.
            dao.insertEvents(
                listOf(
                    event(thoughtId, y00.CREATED, now, offset, r00.USER),
                    event(thoughtId, y00.SAVED, now, offset, r00.USER),
                ),
            )
            // One event covers the whole batch; with three attachments its detail reads "3
            // attachment(s) saved with original".
            if (attachments.isNotEmpty()) {
                dao.insertAttachments(attachments.map { it.toEntity(thoughtId, null, now, offset) })
                dao.insertEvent(
                    event(
                        thoughtId,
                        y00.ATTACHMENT_ADDED,
                        now,
                        offset,
                        r00.USER,
                        detail = "${attachments.size} attachment(s) saved with original",
                    ),
                )
            }
        }
        return thoughtId
    }

    suspend fun addAddition(
        thoughtId: String,
        text: String,
    ): String? {
        if (text.isEmpty()) {
            wa.n("An addition cannot be empty")
            return null
        }
        // The existence check runs outside the transaction, before any id is generated.
        if (dao.getThought(thoughtId) == null) {
            wa.q("Thought not found")
            return null
        }

        val additionId = newId()
        val now = clock.instant()
        val offset = offsetMinutes(now)
        database.withTransaction {
            dao.insertAddition(
                AdditionEntity(
                    id = additionId,
                    thoughtId = thoughtId,
                    text = text,
                    capturedAtEpochMillis = now.toEpochMilli(),
                    timezoneOffsetMinutes = offset,
                    schemaVersion = CURRENT_SCHEMA_VERSION,
                    captureMethod = "ANDROID_APP",
                ),
            )
            // The event's detail holds the new addition's id, linking the log entry to that row.
            dao.insertEvent(
                event(
                    thoughtId,
                    y00.ADDITION_CREATED,
                    now,
                    offset,
                    r00.USER,
                    detail = additionId,
                ),
            )
        }
        return additionId
    }

    suspend fun addAttachment(
        thoughtId: String,
        additionId: String?,
        pending: qz0,
    ): String? {
        // Unlike `addAddition`, there is no check that `additionId` exists; it is stored as given,
        // including null.
        if (dao.getThought(thoughtId) == null) {
            wa.q("Thought not found")
            return null
        }

        val now = clock.instant()
        val offset = offsetMinutes(now)
        database.withTransaction {
            dao.insertAttachment(pending.toEntity(thoughtId, additionId, now, offset))
            dao.insertEvent(event(thoughtId, y00.ATTACHMENT_ADDED, now, offset, r00.USER, detail = pending.displayName))
        }
        // The returned id is the pending item's own id, because `toEntity` copies it onto the
        // stored row.
        return pending.id
    }

    suspend fun moveThought(
        thoughtId: String,
        destination: te,
    ) {
        val thought = dao.getThought(thoughtId)
        if (thought == null) {
            wa.q("Thought not found")
            return
        }
        // Moving to the current bucket returns early and writes no event.
        if (thought.bucket == destination.name) return

        val now = clock.instant()
        val offset = offsetMinutes(now)
        database.withTransaction {
            dao.updateBucket(thoughtId, destination.name)
            // The event records both the old and new bucket names, and is typed FILED only when
            // the destination is `te.FILED`.
            dao.insertEvent(
                event(
                    thoughtId,
                    if (destination == te.FILED) y00.FILED else y00.MOVED,
                    now,
                    offset,
                    r00.USER,
                    thought.bucket,
                    destination.name,
                ),
            )
        }
    }

    // Archived thoughts whose review delay has passed and whose deferral, if any, has expired.
    suspend fun eligibleArchived(now: Instant = clock.instant()): List<ThoughtEntity> =
        dao.getArchivedThoughts().filter { thought ->
            val archivedAt = thought.archivedAtEpochMillis?.let(Instant::ofEpochMilli)
            // A thought with no archive time never qualifies, and one with no deferral time needs
            // only the first check. Both checks use `!isBefore`, so a thought qualifies at exactly
            // the boundary instant.
            val deferredAt = thought.archiveReviewDeferredAtEpochMillis?.let(Instant::ofEpochMilli)
            archivedAt != null &&
                !now.isBefore(archivedAt.plus(va.a)) &&
                (deferredAt == null || !now.isBefore(deferredAt.plus(va.b)))
        }

    suspend fun deferArchiveReview(thoughtId: String) {
        if (dao.getThought(thoughtId) == null) {
            wa.q("Thought not found")
            return
        }
        // Only the deferral time is stored; no event is written.
        dao.deferArchiveReview(thoughtId, clock.instant().toEpochMilli())
    }

    suspend fun archive(thoughtId: String) {
        val thought = dao.getThought(thoughtId)
        if (thought == null) {
            wa.q("Thought not found")
            return
        }
        // Archiving an already archived thought returns early and writes no event.
        if (thought.archivedAtEpochMillis != null) return

        val now = clock.instant()
        val offset = offsetMinutes(now)
        database.withTransaction {
            dao.markArchived(thoughtId, now.toEpochMilli())
            // This counts earlier ARCHIVED events, not RE_ARCHIVED ones, so the first archive gets
            // ARCHIVED and every later one gets RE_ARCHIVED. A missing aggregate counts as zero.
            val archiveEvents = dao.getAggregate(thoughtId)?.events.orEmpty().count { it.type == y00.ARCHIVED.name }
            dao.insertEvent(
                event(
                    thoughtId,
                    if (archiveEvents == 0) y00.ARCHIVED else y00.RE_ARCHIVED,
                    now,
                    offset,
                    r00.USER,
                ),
            )
        }
    }

    suspend fun restore(thoughtId: String) {
        val thought = dao.getThought(thoughtId)
        if (thought == null) {
            wa.q("Thought not found")
            return
        }
        // Restoring a thought that is not archived returns early and writes no event.
        if (thought.archivedAtEpochMillis == null) return

        val now = clock.instant()
        val offset = offsetMinutes(now)
        database.withTransaction {
            dao.restore(thoughtId)
            dao.insertEvent(event(thoughtId, y00.RESTORED, now, offset, r00.USER))
        }
    }

    // Loads every aggregate in one call, with no filter on bucket or archive state.
    suspend fun allForExport(): List<ThoughtAggregate> = dao.getAllAggregates()

    suspend fun thoughtForExport(thoughtId: String): ThoughtAggregate? = dao.getAggregate(thoughtId)

    // Enum values are stored by `name`, so renaming an enum constant changes what later rows
    // contain. Each event gets a fresh id.
    private fun event(
        thoughtId: String,
        type: y00,
        now: Instant,
        offset: Int,
        actor: r00,
        fromBucket: String? = null,
        toBucket: String? = null,
        detail: String? = null,
    ) = ThoughtEventEntity(
        id = newId(),
        thoughtId = thoughtId,
        type = type.name,
        occurredAtEpochMillis = now.toEpochMilli(),
        timezoneOffsetMinutes = offset,
        actor = actor.name,
        fromBucket = fromBucket,
        toBucket = toBucket,
        detail = detail,
    )

    // The attachment keeps the pending item's id, while its timestamp and offset come from the
    // caller.
    private fun qz0.toEntity(
        thoughtId: String,
        additionId: String?,
        now: Instant,
        offset: Int,
    ) = AttachmentEntity(
        id = id,
        thoughtId = thoughtId,
        additionId = additionId,
        type = type,
        displayName = displayName,
        uri = uri,
        mimeType = mimeType,
        capturedAtEpochMillis = now.toEpochMilli(),
        timezoneOffsetMinutes = offset,
    )

    // Integer division turns seconds into minutes: +05:30 is 19800 / 60 = 330, and -03:00 is -180.
    // The offset is read for the given instant, so daylight saving at that moment is applied.
    private fun offsetMinutes(instant: Instant): Int =
        zoneId.rules.getOffset(instant).totalSeconds / 60

    companion object {
        /**
         * This value is stamped on every thought and addition this class writes.
         */
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
