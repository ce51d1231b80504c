package com.beltedor.telemetrics.data

/**
 * One logged message.
 */
data class MessageEntity(
    val id: Long = 0,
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
