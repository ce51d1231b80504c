/*
 * Turns raw call, message, daily app-usage and session rows into one Report. build first derives
 * an optional start date and an epoch-millis cutoff from the filter range, then filters each
 * source by that cutoff. Filtered rows are mapped into Points for Aggregation.aggregate, into
 * ranked messages for ContactRanking, and into thread messages for ReplyTimes. Daily usage is also
 * grouped per package, and a selected app adds its own series and recent sessions. replyStats
 * splits reply times by who replied into a summary and a histogram.
 */
package com.beltedor.telemetrics.ui

import com.beltedor.telemetrics.core.Aggregation
import com.beltedor.telemetrics.core.ContactRanking
import com.beltedor.telemetrics.core.Point
import com.beltedor.telemetrics.core.RankedMessage
import com.beltedor.telemetrics.core.Reply
import com.beltedor.telemetrics.core.ReplyTimes
import com.beltedor.telemetrics.core.Stats
import com.beltedor.telemetrics.core.ThreadMessage
import com.beltedor.telemetrics.data.AppSessionEntity
import com.beltedor.telemetrics.data.AppUsageDailyEntity
import com.beltedor.telemetrics.data.CallEntity
import com.beltedor.telemetrics.data.MessageEntity
import com.beltedor.telemetrics.export.channelOf
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object ReportBuilder {
    /**
     * The zone and today parameters default to the system zone and current date but can be passed
     * explicitly, and every date bound and bucket below is derived from them.
     */
    fun build(
        calls: List<CallEntity>,
        messages: List<MessageEntity>,
        daily: List<AppUsageDailyEntity>,
        sessions: List<AppSessionEntity>,
        filters: Filters,
        maxReplyGapMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zone),
    ): Report {
        // rangeDays includes today, so rangeDays 7 with today on the 10th gives from = the 4th;
        // zero or a negative value means no lower bound (null).
        val from = if (filters.rangeDays > 0) today.minusDays(filters.rangeDays - 1L) else null
        // With no range the cutoff is Long.MIN_VALUE, so every row passes the >= tests below.
        val sinceMillis = from?.atStartOfDay(zone)?.toInstant()?.toEpochMilli() ?: Long.MIN_VALUE
        val gran = filters.granularity

        // ---- Appels ----
        val filteredCalls = calls.filter { it.startedAt >= sinceMillis }
        // Only calls with a positive duration reach the chart, converted to minutes. Series 1 is
        // outgoing and series 0 is any other direction, so a 90 s outgoing call adds 1.5 to series
        // 1. The counts in the Report still use every filtered call.
        val callSeries = Aggregation.aggregate(
            filteredCalls.filter { it.durationSec > 0 }.map {
                Point(
                    timeMillis = it.startedAt,
                    series = if (it.direction == "outgoing") 1 else 0,
                    value = it.durationSec / 60.0,
                )
            },
            granularity = gran, zone = zone, seriesCount = 2, from = from, to = today,
        )

        // ---- Messages ----
        val filteredMessages = messages.filter { msg ->
            msg.timestamp >= sinceMillis && (filters.source.apps == null || msg.app in filters.source.apps)
        }
        // Each message adds 1.0, so buckets hold counts split into received (0) and sent (1). A
        // null apps set in the source filter disables app filtering.
        val messageSeries = Aggregation.aggregate(
            filteredMessages.map {
                Point(timeMillis = it.timestamp, series = if (it.outgoing) 1 else 0, value = 1.0)
            },
            granularity = gran, zone = zone, seriesCount = 2, from = from, to = today,
        )

        // ---- Classement ----
        val startDate = from ?: filteredMessages.firstOrNull()?.let {
            Aggregation.localDate(it.timestamp, zone)
        } ?: today
        // With no range, the period starts at the local date of the first filtered message in list
        // order, or at today if there is none. The +1 makes the span inclusive, so a single day
        // gives 1.
        val periodDays = ChronoUnit.DAYS.between(startDate, today) + 1
        val stats = ContactRanking.compute(
            messages = filteredMessages.map {
                // Prefixing the key with the channel keeps equal contact keys on different
                // channels apart. The label falls back from a non-blank name to the key, then to
                // "?".
                RankedMessage(
                    contactKey = "${channelOf(it.app)}|${it.contactKey}",
                    contactLabel = it.contactName?.takeIf { n -> n.isNotBlank() }
                        ?: it.contactKey.ifEmpty { "?" },
                    timeMillis = it.timestamp,
                    outgoing = it.outgoing,
                    words = it.wordCount,
                )
            },
            periodDays = periodDays,
            dayOf = { Aggregation.localDate(it, zone).toEpochDay() },
        )

        // ---- Temps de réponse ----
        val replies = ReplyTimes.compute(
            messages = filteredMessages.map {
                // Threads are keyed by channel, not by the raw app value.
                ThreadMessage(
                    app = channelOf(it.app),
                    threadKey = it.threadKey,
                    contactKey = it.contactKey,
                    timeMillis = it.timestamp,
                    outgoing = it.outgoing,
                )
            },
            maxGapMillis = maxReplyGapMillis,
        )

        // ---- Temps passé ----
        val fromDayStr = from?.toString().orEmpty()
        // Days are compared as strings, which follows date order for ISO dates like those
        // LocalDate.parse reads below.
        val filteredDaily = daily.filter { it.day >= fromDayStr }
        // Daily rows are placed at local noon of their day
        val appSeries = Aggregation.aggregate(
            filteredDaily.map {
                // This series is in hours, so a foregroundSec of 5400 gives 1.5.
                Point(
                    timeMillis = LocalDate.parse(it.day).atTime(12, 0).atZone(zone).toInstant().toEpochMilli(),
                    series = 0, value = it.foregroundSec / 3600.0,
                )
            },
            granularity = gran, zone = zone, seriesCount = 1, from = from, to = today,
        )
        // Produces one total per package. The label comes from the last row with a non-null label,
        // or else the package name. A null session count counts as zero, and packages are sorted
        // by most seconds first.
        val appTotals = filteredDaily.groupBy { it.packageName }.map { (pkg, rows) ->
            AppTotal(
                packageName = pkg,
                label = rows.lastOrNull { it.appLabel != null }?.appLabel ?: pkg,
                seconds = rows.sumOf { it.foregroundSec },
                sessions = rows.sumOf { it.sessionCount ?: 0 },
            )
        }.sortedByDescending { it.seconds }
        // Unlike the overall series, this one is in minutes. It is empty when no app is selected.
        val selectedSeries = filters.selectedApp?.let { pkg ->
            Aggregation.aggregate(
                filteredDaily.filter { it.packageName == pkg }.map {
                    Point(
                        timeMillis = LocalDate.parse(it.day).atTime(12, 0).atZone(zone).toInstant().toEpochMilli(),
                        series = 0, value = it.foregroundSec / 60.0,
                    )
                },
                granularity = gran, zone = zone, seriesCount = 1, from = from, to = today,
            )
        } ?: emptyList()
        // Keeps at most the 100 newest sessions of the selected app that start at or after the
        // cutoff.
        val selectedSessions = filters.selectedApp?.let { pkg ->
            sessions.filter { it.packageName == pkg && it.startAt >= sinceMillis }
                .sortedByDescending { it.startAt }
                .take(100)
        } ?: emptyList()

        // The three totals at the end ignore every filter. They count all input rows and the
        // distinct usage days.
        return Report(
            from = from,
            to = today,
            callBuckets = callSeries,
            callCount = filteredCalls.size,
            callSeconds = filteredCalls.sumOf { it.durationSec },
            callSecondsIn = filteredCalls.filter { it.direction != "outgoing" }.sumOf { it.durationSec },
            callSecondsOut = filteredCalls.filter { it.direction == "outgoing" }.sumOf { it.durationSec },
            messageBuckets = messageSeries,
            received = filteredMessages.count { !it.outgoing },
            sent = filteredMessages.count { it.outgoing },
            topReceivedPerDay = ContactRanking.topByReceived(stats),
            topWords = ContactRanking.topByWordsReceived(stats),
            topRecipients = ContactRanking.topRecipients(stats),
            myReplies = replyStats(replies, byMe = true),
            theirReplies = replyStats(replies, byMe = false),
            appBuckets = appSeries,
            appTotals = appTotals,
            selectedAppBuckets = selectedSeries,
            selectedAppSessions = selectedSessions,
            totalCalls = calls.size,
            totalMessages = messages.size,
            totalUsageDays = daily.map { it.day }.distinct().size,
        )
    }

    /**
     * Reply durations in seconds become doubles for one direction only. The summary and the
     * histogram share these same values, and the histogram uses the REPLY_TIME_EDGES_SECONDS
     * edges.
     */
    private fun replyStats(replies: List<Reply>, byMe: Boolean): ReplyStats {
        val values = replies.filter { it.byMe == byMe }.map { it.seconds.toDouble() }
        return ReplyStats(
            summary = Stats.summary(values),
            histogram = Stats.histogram(values, Stats.REPLY_TIME_EDGES_SECONDS),
        )
    }
}
