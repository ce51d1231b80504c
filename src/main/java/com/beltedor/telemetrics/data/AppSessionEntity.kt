package com.beltedor.telemetrics.data

/** One foreground session of an app. */
data class AppSessionEntity(
    val packageName: String,
    val startAt: Long,
    val endAt: Long,
    val appLabel: String?,
)
