/*
 * Declares the Room queries and writes on the thoughts table and its child tables. Thought lists
 * always come back newest first through the shared NEWEST suffix. The observe functions return
 * Flows that Room emits again when the tables change, while the suspend functions read or write
 * once. Archived state is kept only as a nullable timestamp, so active and archived lists split on
 * whether it is null.
 */
package com.valnevel.cobblebucket.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Spliced into the query text at compile time, so it must stay a const string that forms valid SQL
 * after a WHERE clause.
 */
private const val NEWEST = "ORDER BY capturedAtEpochMillis DESC"

@Dao
interface CobbleBucketDao {
    @Query("SELECT * FROM thoughts WHERE archivedAtEpochMillis IS NULL $NEWEST")
    fun observeActiveThoughts(): Flow<List<ThoughtEntity>>

    @Query("SELECT * FROM thoughts WHERE archivedAtEpochMillis IS NULL AND bucket = :bucket $NEWEST")
    fun observeBucket(bucket: String): Flow<List<ThoughtEntity>>

    @Query("SELECT * FROM thoughts WHERE archivedAtEpochMillis IS NOT NULL $NEWEST")
    fun observeArchivedThoughts(): Flow<List<ThoughtEntity>>

    /**
     * Matches a substring in the original text or in any addition, with no archive filter, so
     * archived thoughts are found too; SQLite LIKE ignores ASCII case, and % or _ in the query act
     * as wildcards.
     */
    @Query(
        "SELECT * FROM thoughts WHERE originalText LIKE '%' || :query || '%' OR id IN " +
            "(SELECT thoughtId FROM additions WHERE text LIKE '%' || :query || '%') $NEWEST",
    )
    fun searchAll(query: String): Flow<List<ThoughtEntity>>

    @Transaction
    @Query("SELECT * FROM thoughts WHERE id = :thoughtId")
    fun observeAggregate(thoughtId: String): Flow<ThoughtAggregate?>

    @Query("SELECT * FROM thoughts WHERE id = :thoughtId")
    suspend fun getThought(thoughtId: String): ThoughtEntity?

    @Transaction
    @Query("SELECT * FROM thoughts WHERE id = :thoughtId")
    suspend fun getAggregate(thoughtId: String): ThoughtAggregate?

    @Transaction
    @Query("SELECT * FROM thoughts $NEWEST")
    suspend fun getAllAggregates(): List<ThoughtAggregate>

    @Query("SELECT * FROM thoughts WHERE archivedAtEpochMillis IS NOT NULL $NEWEST")
    suspend fun getArchivedThoughts(): List<ThoughtEntity>

    @Insert
    suspend fun insertThought(thought: ThoughtEntity)

    @Insert
    suspend fun insertAddition(addition: AdditionEntity)

    @Insert
    suspend fun insertAttachment(attachment: AttachmentEntity)

    @Insert
    suspend fun insertAttachments(attachments: List<AttachmentEntity>)

    @Insert
    suspend fun insertEvent(event: ThoughtEventEntity)

    @Insert
    suspend fun insertEvents(events: List<ThoughtEventEntity>)

    @Query("UPDATE thoughts SET bucket = :bucket WHERE id = :thoughtId")
    suspend fun updateBucket(thoughtId: String, bucket: String)

    @Query("UPDATE thoughts SET archivedAtEpochMillis = :archivedAtEpochMillis WHERE id = :thoughtId")
    suspend fun markArchived(thoughtId: String, archivedAtEpochMillis: Long)

    @Query("UPDATE thoughts SET archivedAtEpochMillis = NULL WHERE id = :thoughtId")
    suspend fun restore(thoughtId: String)

    @Query("UPDATE thoughts SET archiveReviewDeferredAtEpochMillis = :deferredAtEpochMillis WHERE id = :thoughtId")
    suspend fun deferArchiveReview(thoughtId: String, deferredAtEpochMillis: Long)
}
