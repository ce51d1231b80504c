/*
 * Room table of logged messages: keys, time, direction and word and character counts for each
 * message.
 */
package com.beltedor.telemetrics.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One logged message.
 */
@Entity(
    tableName = "messages",
    indices = [
        Index(value = ["app", "sourceId"], unique = true),
        Index(value = ["timestamp"]),
        Index(value = ["contactKey"]),
    ],
)
/**
 * At most one row per app and sourceId pair; an id of 0 lets Room generate one on insert.
 */
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val app: String,
    val sourceId: String,
    val captureMethod: String,
    val threadKey: String,
    val contactKey: String,
    val contactName: String?,
    val timestamp: Long,
    val outgoing: Boolean,
    val wordCount: Int,
    val charCount: Int,
)
