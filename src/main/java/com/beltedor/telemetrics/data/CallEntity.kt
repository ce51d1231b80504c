package com.beltedor.telemetrics.data

/**
 * id defaults to 0 when omitted; durationSec holds seconds.
 */
data class CallEntity(
    val id: Long = 0,
    val sourceId: Long,
    val startedAt: Long,
    val durationSec: Long,
    val direction: String,
    val address: String,
    val contactName: String?,
)
