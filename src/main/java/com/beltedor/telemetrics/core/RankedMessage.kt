package com.beltedor.telemetrics.core

/** A message weighted for contact ranking by its word count. Times are epoch millis. */
data class RankedMessage(
    val contactKey: String,
    val contactLabel: String,
    val timeMillis: Long,
    val outgoing: Boolean,
    val words: Int,
)
