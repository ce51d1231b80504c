package com.beltedor.telemetrics.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows at most one row per sourceId, and startedAt gets its own index.
 */
@Entity(
    tableName = "calls",
    indices = [Index(value = ["sourceId"], unique = true), Index(value = ["startedAt"])],
)
data class CallEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: Long,
    val startedAt: Long,
    val durationSec: Long,
    val direction: String,
    val address: String,
    val contactName: String?,
)
