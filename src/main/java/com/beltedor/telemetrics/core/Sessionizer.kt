package com.beltedor.telemetrics.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object Sessionizer {
    /**
     * Rebuilds sessions from raw usage events. A session runs from a FOREGROUND to
     * whatever ends that app's foreground: BACKGROUND for the same package,
     * another app's FOREGROUND, or SCREEN_OFF. When [endMillis] is given, a session
     * still open after the last event is closed at that point; otherwise it is
     * dropped. Empty sessions are skipped, and consecutive sessions of the same app
     * that are separated by no more than [mergeGapMillis] are coalesced into one.
     */
    fun sessions(events: List<UsageEvent>, mergeGapMillis: Long = 2000, endMillis: Long? = null): List<Session> {
        val raw = mutableListOf<Session>()
        var openPkg: String? = null
        var openStart = 0L
        fun close(at: Long) {
            val pkg = openPkg ?: return
            // A zero-length interval is dropped, but the app is still marked closed.
            if (at > openStart) raw += Session(pkg, openStart, at)
            openPkg = null
        }
        for (e in events.sortedBy { it.timeMillis }) {
            when (e.kind) {
                // A repeated FOREGROUND for the app already open keeps the original start.
                UsageEvent.Kind.FOREGROUND -> if (openPkg != e.packageName) {
                    close(e.timeMillis)
                    openPkg = e.packageName
                    openStart = e.timeMillis
                }
                // A BACKGROUND event from another package leaves the open session running.
                UsageEvent.Kind.BACKGROUND -> if (openPkg == e.packageName) close(e.timeMillis)
                UsageEvent.Kind.SCREEN_OFF -> close(e.timeMillis)
            }
        }
        if (endMillis != null) close(endMillis)

        val merged = mutableListOf<Session>()
        for (s in raw) {
            val last = merged.lastOrNull()
            if (last != null && last.packageName == s.packageName
                && s.startMillis - last.endMillis <= mergeGapMillis
            ) {
                // With the default 2000 ms gap, sessions at 0–5000 and 6500–9000 for the same app
                // become one session at 0–9000.
                merged[merged.lastIndex] = last.copy(endMillis = maxOf(last.endMillis, s.endMillis))
            } else {
                merged += s
            }
        }
        return merged
    }

    /**
     * Sums screen time per package per calendar day, splitting sessions across
     * midnight. Each session counts as one open, tallied on the day it starts.
     */
    fun daily(sessions: List<Session>, zone: ZoneId): List<DailyUsage> {
        // [totalMillis, opens] accumulated per (day, package).
        val totals = HashMap<Pair<LocalDate, String>, LongArray>()
        for (s in sessions) {
            var t = s.startMillis
            var first = true
            while (t < s.endMillis) {
                val date = Instant.ofEpochMilli(t).atZone(zone).toLocalDate()
                // Midnight comes from the zone, so a 23- or 25-hour day at a DST change still
                // splits at the right point.
                val nextMidnight = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                val end = minOf(s.endMillis, nextMidnight)
                val acc = totals.getOrPut(date to s.packageName) { LongArray(2) }
                acc[0] += end - t
                // A session crossing midnight adds time to both days but counts one open, on its
                // first day only.
                if (first) acc[1] += 1
                first = false
                t = end
            }
        }
        return totals.map { (key, acc) -> DailyUsage(key.first, key.second, acc[0], acc[1].toInt()) }
            .sortedWith(compareBy({ it.date }, { it.packageName }))
    }
}
