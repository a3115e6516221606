/*
 * Room database over the four entity tables at schema version 1; dao() gives the single access
 * interface.
 */
package com.valnevel.cobblebucket.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [ThoughtEntity::class, AdditionEntity::class, AttachmentEntity::class, ThoughtEventEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class CobbleBucketDatabase : RoomDatabase() {
    abstract fun dao(): CobbleBucketDao
}
