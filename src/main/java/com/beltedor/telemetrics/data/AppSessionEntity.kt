/*
 * Room table of app foreground sessions; the composite key allows one row per package and start
 * time, and startAt is indexed.
 */
package com.beltedor.telemetrics.data

import androidx.room.Entity
import androidx.room.Index

/** One foreground session of an app. */
@Entity(
    tableName = "app_sessions",
    primaryKeys = ["packageName", "startAt"],
    indices = [Index(value = ["startAt"])],
)
data class AppSessionEntity(
    val packageName: String,
    val startAt: Long,
    val endAt: Long,
    val appLabel: String?,
)
