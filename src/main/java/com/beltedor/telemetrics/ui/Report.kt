/*
 * Holds call, message, reply and app-usage figures for one date span in a single immutable value,
 * grouped into bucketed series, totals and top-contact lists.
 */
package com.beltedor.telemetrics.ui

import com.beltedor.telemetrics.core.ContactStats
import com.beltedor.telemetrics.core.SeriesBucket
import com.beltedor.telemetrics.data.AppSessionEntity
import java.time.LocalDate

/**
 * Only from and to have no defaults, and from may be null. Every other field starts empty or zero,
 * and both reply fields start with a null summary and an empty histogram. So a Report can be built
 * from the two dates alone, with other fields set later through the data class copy.
 */
data class Report(
    val from: LocalDate?,
    val to: LocalDate,

    val callBuckets: List<SeriesBucket> = emptyList(),
    val callCount: Int = 0,
    val callSeconds: Long = 0,
    val callSecondsIn: Long = 0,
    val callSecondsOut: Long = 0,

    val messageBuckets: List<SeriesBucket> = emptyList(),
    val received: Int = 0,
    val sent: Int = 0,
    val topReceivedPerDay: List<ContactStats> = emptyList(),

    val topWords: List<ContactStats> = emptyList(),
    val topRecipients: List<ContactStats> = emptyList(),
    val myReplies: ReplyStats = ReplyStats(summary = null, histogram = emptyList()),
    val theirReplies: ReplyStats = ReplyStats(summary = null, histogram = emptyList()),

    val appBuckets: List<SeriesBucket> = emptyList(),
    val appTotals: List<AppTotal> = emptyList(),
    val selectedAppBuckets: List<SeriesBucket> = emptyList(),
    val selectedAppSessions: List<AppSessionEntity> = emptyList(),
    val totalCalls: Int = 0,
    val totalMessages: Int = 0,
    val totalUsageDays: Int = 0,
)
