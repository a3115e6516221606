/*
 * Room tables for thoughts and the rows that hang off them. Additions, attachments and events
 * point at their thought through thoughtId. ThoughtAggregate gathers one thought with all three
 * lists, which Room fills by matching thoughtId to the thought's id. Every timestamp is stored as
 * epoch millis, with the device offset in minutes beside it.
 */
package com.valnevel.cobblebucket.data

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Relation
import unnamed.te

/**
 * A null archivedAtEpochMillis means active; the bucket default is te.INBOX's name, so stored
 * values depend on that constant's name.
 */
@Entity(tableName = "thoughts")
data class ThoughtEntity(
    @PrimaryKey val id: String,
    val originalText: String,
    val capturedAtEpochMillis: Long,
    val timezoneOffsetMinutes: Int,
    val schemaVersion: Int,
    val captureMethod: String,
    val bucket: String = te.INBOX.name,
    val archivedAtEpochMillis: Long? = null,
    val archiveReviewDeferredAtEpochMillis: Long? = null,
)

@Entity(tableName = "additions")
data class AdditionEntity(
    @PrimaryKey val id: String,
    val thoughtId: String,
    val text: String,
    val capturedAtEpochMillis: Long,
    val timezoneOffsetMinutes: Int,
    val schemaVersion: Int,
    val captureMethod: String,
)

// A null additionId ties the attachment to the thought itself.
@Entity(tableName = "attachments")
data class AttachmentEntity(
    @PrimaryKey val id: String,
    val thoughtId: String,
    val additionId: String?,
    val type: String,
    val displayName: String,
    val uri: String,
    val mimeType: String?,
    val capturedAtEpochMillis: Long,
    val timezoneOffsetMinutes: Int,
)

@Entity(tableName = "thought_events")
data class ThoughtEventEntity(
    @PrimaryKey val id: String,
    val thoughtId: String,
    val type: String,
    val occurredAtEpochMillis: Long,
    val timezoneOffsetMinutes: Int,
    val actor: String,
    val fromBucket: String?,
    val toBucket: String?,
    val detail: String?,
)

data class ThoughtAggregate(
    @Embedded val thought: ThoughtEntity,
    @Relation(parentColumn = "id", entityColumn = "thoughtId")
    val additions: List<AdditionEntity>,
    @Relation(parentColumn = "id", entityColumn = "thoughtId")
    val attachments: List<AttachmentEntity>,
    @Relation(parentColumn = "id", entityColumn = "thoughtId")
    val events: List<ThoughtEventEntity>,
)
