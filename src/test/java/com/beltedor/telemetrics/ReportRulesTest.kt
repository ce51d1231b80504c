/*
 * Checks ReportBuilder and the helpers behind it with UTC as the zone and a fixed today, so that
 * results never depend on the clock. build defaults every input list to empty and always passes
 * the same 3_600_000 argument, the zone and today. The tests compare counts, totals, buckets and
 * rankings with sums worked from the hand-made entities.
 */
package com.beltedor.telemetrics

import com.beltedor.telemetrics.core.Aggregation
import com.beltedor.telemetrics.core.ContactRanking
import com.beltedor.telemetrics.core.Granularity
import com.beltedor.telemetrics.core.HistogramBin
import com.beltedor.telemetrics.core.Point
import com.beltedor.telemetrics.core.RankedMessage
import com.beltedor.telemetrics.core.ReplyTimes
import com.beltedor.telemetrics.core.Stats
import com.beltedor.telemetrics.core.ThreadMessage
import com.beltedor.telemetrics.data.AppSessionEntity
import com.beltedor.telemetrics.data.AppUsageDailyEntity
import com.beltedor.telemetrics.data.CallEntity
import com.beltedor.telemetrics.data.MessageEntity
import com.beltedor.telemetrics.ui.Filters
import com.beltedor.telemetrics.ui.Format
import com.beltedor.telemetrics.ui.MessageSource
import com.beltedor.telemetrics.ui.ReportBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneOffset

/** The rules behind the three report tabs: ReportBuilder, Aggregation, rankings, replies, stats, durations. */
class ReportRulesTest {
    private val zone = ZoneOffset.UTC
    private val today = LocalDate.of(2026, 12, 10)   // a Thursday
    /**
     * Epoch milliseconds of that date and hour in UTC.
     */
    private fun ms(date: LocalDate, hour: Int = 0) = date.atTime(hour, 0).toInstant(zone).toEpochMilli()
    /**
     * Every call is placed at noon of its day, with the given seconds and direction.
     */
    private fun call(date: LocalDate, sec: Long, dir: String) = CallEntity(0, 0, ms(date, 12), sec, dir, "+1", null)
    /**
     * The message's thread field is "app:contact", and its time in text also serves as the message
     * id.
     */
    private fun msg(app: String, time: Long, out: Boolean, contact: String = "c") =
        MessageEntity(0, app, "$time", "m", "$app:$contact", contact, contact, time, out, 1, 1)

    private fun build(filters: Filters = Filters(), calls: List<CallEntity> = emptyList(), messages: List<MessageEntity> = emptyList(),
                      daily: List<AppUsageDailyEntity> = emptyList(), sessions: List<AppSessionEntity> = emptyList()) =
        ReportBuilder.build(calls, messages, daily, sessions, filters, 3_600_000, zone, today)

    /**
     * Seven days means today plus the six before, so the call made seven days ago falls out of
     * callCount but still counts in totalCalls. DAY granularity gives seven buckets.
     */
    @Test fun rangeIsInclusiveAndEndsToday() {
        val r = build(Filters(granularity = Granularity.DAY, rangeDays = 7), calls = listOf(
            call(today.minusDays(6), 60, "incoming"), call(today.minusDays(7), 60, "incoming")))
        assertEquals(today.minusDays(6), r.from)
        assertEquals(1, r.callCount)
        assertEquals(7, r.callBuckets.size)
        assertEquals(2, r.totalCalls)
        // A rangeDays of 0 sets no lower bound, so from is null.
        assertNull(build(Filters(rangeDays = 0)).from)
    }

    @Test fun callDirectionsSplitOutgoingFromEverythingElse() {
        // Every direction other than "outgoing" counts as incoming, and the missed call's 0 s adds
        // nothing: 180 total, 60 in, 120 out.
        val r = build(calls = listOf(call(today, 120, "outgoing"), call(today, 60, "incoming"), call(today, 0, "missed")))
        assertEquals(listOf(180L, 60L, 120L), listOf(r.callSeconds, r.callSecondsIn, r.callSecondsOut))
        // Bucket values are minutes: 60 s gives 1.0 and 120 s gives 2.0.
        assertEquals(listOf(1.0, 2.0), r.callBuckets.last().values)   // minutes: incoming, outgoing
    }

    @Test fun sourceFilterKeepsOnlyThatSourcesApps() {
        val all = listOf(msg("sms", ms(today), false), msg("mms", ms(today), true), msg("whatsapp", ms(today), false))
        // The SMS source keeps both the "sms" and the "mms" apps, while no source filter keeps all
        // three messages.
        assertEquals(2, build(Filters(source = MessageSource.SMS), messages = all).let { it.received + it.sent })
        assertEquals(1, build(Filters(source = MessageSource.WHATSAPP), messages = all).received)
        assertEquals(3, build(messages = all).let { it.received + it.sent })
    }

    @Test fun appTotalsAreLargestFirstWithTheLastKnownLabel() {
        val day = today.toString()
        // Seconds and sessions are summed over days for each package, and a null sessions count
        // adds 0.
        val r = build(daily = listOf(
            AppUsageDailyEntity("a", today.minusDays(1).toString(), 100, 1, "usage_events", "Ancien"),
            AppUsageDailyEntity("a", day, 100, 2, "usage_events", "Cartes"),
            AppUsageDailyEntity("b", day, 500, null, "usage_stats_daily", null)))
        // The label comes from the newest day ("Cartes", not "Ancien"), the package name stands in
        // when the label is null, and the largest total comes first.
        assertEquals(listOf("b" to "b", "a" to "Cartes"), r.appTotals.map { it.packageName to it.label })
        assertEquals(listOf(500L to 0, 200L to 3), r.appTotals.map { it.seconds to it.sessions })
    }

    @Test fun selectedAppKeepsItsNewestHundredSessions() {
        // The first list alternates packages, giving a 75 midnight sessions; the second adds 120
        // more at 10:00, so a has 195.
        val sessions = (0 until 150).map { AppSessionEntity(if (it % 2 == 0) "a" else "b", ms(today) + it * 60_000L, ms(today) + it * 60_000L + 1, null) } +
            (0 until 120).map { AppSessionEntity("a", ms(today, 10) + it * 60_000L, ms(today, 10) + it * 60_000L + 1, null) }
        val r = build(Filters(selectedApp = "a"), sessions = sessions)
        // Only 100 of a's 195 sessions remain, newest first, and b's never appear.
        assertEquals(100, r.selectedAppSessions.size)
        assertEquals(sessions.filter { it.packageName == "a" }.maxOf { it.startAt }, r.selectedAppSessions.first().startAt)
        assertEquals(setOf("a"), r.selectedAppSessions.map { it.packageName }.toSet())
    }

    @Test fun bucketsStartOnMondayOrTheFirstAndKeepEmptyRuns() {
        val sunday = LocalDate.of(2026, 12, 6)
        // A week starts on the Monday before, six days before a Sunday, and a month on its first
        // day.
        assertEquals(LocalDate.of(2026, 11, 30), Aggregation.bucketStart(sunday, Granularity.WEEK))
        assertEquals(LocalDate.of(2026, 12, 1), Aggregation.bucketStart(sunday, Granularity.MONTH))
        val points = listOf(Point(ms(LocalDate.of(2026, 10, 15)), 0, 2.0), Point(ms(LocalDate.of(2026, 12, 31)), 1, 3.0))
        val months = Aggregation.aggregate(points, Granularity.MONTH, zone, seriesCount = 2)
        assertEquals(listOf(LocalDate.of(2026, 10, 1), LocalDate.of(2026, 11, 1), LocalDate.of(2026, 12, 1)), months.map { it.start })
        // The empty month between the two points is kept with zeros, and each point adds to the
        // series at its index.
        assertEquals(listOf(listOf(2.0, 0.0), listOf(0.0, 0.0), listOf(0.0, 3.0)), months.map { it.values })
        val bounded = Aggregation.aggregate(emptyList(), Granularity.DAY, zone, from = sunday, to = sunday.plusDays(2))
        // With explicit bounds, three empty daily buckets are made even with no points; with
        // neither points nor bounds the result is empty.
        assertEquals(3, bounded.size)
        assertEquals(emptyList<Any>(), Aggregation.aggregate(emptyList(), Granularity.DAY, zone))
    }

    @Test fun contactRankingCountsReceivedPerDayAndActiveDays() {
        val day = 86_400_000L
        val stats = ContactRanking.compute(listOf(
            RankedMessage("a", "Alice", 0, false, 3), RankedMessage("a", "Alice B.", day, false, 4),
            RankedMessage("a", "Alice B.", day + 5, false, 1), RankedMessage("a", "Alice B.", day, true, 9),
            RankedMessage("b", "Bob", 0, true, 2)), periodDays = 4, dayOf = { it / day })
        val alice = stats.first { it.contactKey == "a" }
        // Alice received three messages of 3+4+1 = 8 words and sent one of 9 words.
        assertEquals(listOf(3L, 1L, 8L, 9L), listOf(alice.received.toLong(), alice.sent.toLong(), alice.wordsReceived, alice.wordsSent))
        // 3 received over a periodDays of 4 gives 0.75, and over her two distinct active days (0
        // and 1) gives 1.5.
        assertEquals(0.75, alice.receivedPerDay, 1e-9)
        assertEquals(1.5, alice.receivedPerActiveDay, 1e-9)
        // The label is taken from her newest messages.
        assertEquals("Alice B.", alice.label)
        // Bob received nothing, so he is absent from topByReceived, while topRecipients lists both
        // contacts who were sent something.
        assertEquals(listOf("a"), ContactRanking.topByReceived(stats).map { it.contactKey })
        assertEquals(listOf("a", "b"), ContactRanking.topRecipients(stats).map { it.contactKey })
    }

    @Test fun replyTimesStartAtTheFirstMessageOfARunWithinTheGap() {
        fun m(app: String, t: Long, out: Boolean) = ThreadMessage(app, "t", "c", t * 1000, out)
        // Trace: the incoming run at 0 and 50 s is answered at 60 s, giving 60 s by me, counted
        // from the run's first message. The answer at 160 s is exactly 100 s after 60, so it
        // counts with byMe false; the WhatsApp message lies in another thread, and 361 s is 201 s
        // after 160, past the gap.
        val replies = ReplyTimes.compute(listOf(
            m("sms", 0, false), m("sms", 50, false), m("sms", 60, true),     // prompt is the first of the run
            m("sms", 160, false),                                             // exactly the max gap: counted
            m("whatsapp", 70, false),                                         // another app's thread
            m("sms", 361, true)), maxGapMillis = 100_000)                     // 201 s after 160 s: too late
        assertEquals(listOf(60L to true, 100L to false), replies.map { it.seconds to it.byMe })
        assertEquals(listOf("sms", "sms"), replies.map { it.app })
    }

    @Test fun quantilesInterpolateAndHistogramBinsByLowerEdge() {
        val s = Stats.summary(listOf(4.0, 1.0, 3.0, 2.0))!!
        // Sorted 1,2,3,4; the assertions fit linear interpolation at position 3p, so q1 at 0.75
        // gives 1.75, the median 2.5 and q3 at 2.25 gives 3.25.
        assertEquals(listOf(1.0, 1.75, 2.5, 3.25, 4.0, 2.5), listOf(s.min, s.q1, s.median, s.q3, s.max, s.mean))
        assertNull(Stats.summary(emptyList()))
        // Each value falls in the bin of the highest edge not above it: -1 is below every edge and
        // dropped, 60.0 opens the second bin, and 1e6 lands in the last bin, open above.
        assertEquals(listOf(HistogramBin(0.0, 60.0, 2), HistogramBin(60.0, 300.0, 1), HistogramBin(300.0, null, 1)),
            Stats.histogram(listOf(-1.0, 0.0, 59.9, 60.0, 1e6), listOf(0.0, 60.0, 300.0)))
    }

    @Test fun durationsReadAsDaysHoursMinutesOrSeconds() {
        // Negative seconds read as 0 s; 3725 s is 1 h 2 min 5 s, shown with two-digit minutes and
        // no seconds; 90061 s is 1 day 1 h 1 min 1 s, shown as "1 j 1 h".
        assertEquals(listOf("0 s", "59 s", "1 min", "1 h 02 min", "1 j 1 h"),
            listOf(-5L, 59L, 60L, 3725L, 90061L).map(Format::duration))
        // Fractions are dropped: 1.5 minutes shows as "1 min", while 2.5 hours gives 2 h 30 min.
        assertEquals("1 min", Format.minutes(1.5))
        assertEquals("2 h 30 min", Format.hours(2.5))
    }
}
