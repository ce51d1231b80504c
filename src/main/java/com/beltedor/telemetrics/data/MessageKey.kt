package com.beltedor.telemetrics.data

// Key identifying a message for dedupe (contact, timestamp, direction).
data class MessageKey(val contactKey: String, val timestamp: Long, val outgoing: Boolean)
