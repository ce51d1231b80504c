package com.beltedor.telemetrics.data

import androidx.room.Entity

/**
 * Aggregated per-app foreground time for one day.
 */
@Entity(tableName = "app_usage_daily", primaryKeys = ["packageName", "day"])
data class AppUsageDailyEntity(
    val packageName: String,
    val day: String,
    val foregroundSec: Long,
    val sessionCount: Int?,
    val method: String,
    val appLabel: String?,
)
