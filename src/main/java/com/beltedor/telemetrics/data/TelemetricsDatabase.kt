/*
 * Defines the app's Room database, which holds the four entity tables at schema version 1. It
 * hands out one shared instance per process, built lazily on the first request from the
 * application context.
 */
package com.beltedor.telemetrics.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        CallEntity::class,
        MessageEntity::class,
        AppSessionEntity::class,
        AppUsageDailyEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class TelemetricsDatabase : RoomDatabase() {
    abstract fun dao(): TelemetricsDao

    companion object {
        @Volatile private var instance: TelemetricsDatabase? = null

        fun get(context: Context): TelemetricsDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so that two threads which both saw null build the
                // database only once.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    TelemetricsDatabase::class.java,
                    "telemetrics.db",
                ).build().also { instance = it }
            }
    }
}
