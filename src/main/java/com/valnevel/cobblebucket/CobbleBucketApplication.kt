/*
 * Builds the Room database and its repository once per process in onCreate, before any component
 * runs; other code reaches both through this Application.
 */
package com.valnevel.cobblebucket

import android.app.Application
import androidx.room.Room
import com.valnevel.cobblebucket.data.CobbleBucketDatabase
import com.valnevel.cobblebucket.data.CobbleBucketRepository

// The app's start: one database file and one repository over it for the rest of the app.
class CobbleBucketApplication : Application() {
    lateinit var database: CobbleBucketDatabase
        private set
    lateinit var repository: CobbleBucketRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // Both fields must be set here, because reading a lateinit field before it is set throws.
        database = Room.databaseBuilder(this, CobbleBucketDatabase::class.java, "cobblebucket.db").build()
        repository = CobbleBucketRepository(database)
    }
}
