package com.beltedor.telemetrics.data

/**
 * Aggregated per-app foreground time for one day.
 */
data class AppUsageDailyEntity(
    val packageName: String,
    val day: String,
    val foregroundSec: Long,
    val sessionCount: Int?,
    val method: String,
    val appLabel: String?,
)
