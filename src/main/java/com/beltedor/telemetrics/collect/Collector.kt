/*
 * Gathers call log entries, SMS and MMS metadata with word and character counts, and app usage
 * into the local database. collectAll checks each source's permission and lists sources without it
 * as skipped. Each reader runs inside runCatching, so a failure is added to the report's error
 * list and the next source still runs. The call, SMS and MMS readers turn provider cursor rows
 * into entities through one shared ContactResolver. collectUsage rebuilds a recent ten-day window
 * from usage events and fills older days from the system's daily buckets.
 */
package com.beltedor.telemetrics.collect

import android.Manifest
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.net.Uri
import android.provider.CallLog
import android.provider.Telephony
import com.beltedor.telemetrics.core.Sessionizer
import com.beltedor.telemetrics.core.Text
import com.beltedor.telemetrics.core.UsageEvent
import com.beltedor.telemetrics.data.AppSessionEntity
import com.beltedor.telemetrics.data.AppUsageDailyEntity
import com.beltedor.telemetrics.data.CallEntity
import com.beltedor.telemetrics.data.MessageEntity
import com.beltedor.telemetrics.data.MessageKeySet
import com.beltedor.telemetrics.data.SILENCE_EXPORT
import com.beltedor.telemetrics.data.Settings
import com.beltedor.telemetrics.data.TelemetricsDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Reads what the app is allowed to read: calls, SMS/MMS (metadata + word counts), usage stats. */
class Collector(private val context: Context) {

    /**
     * Looked up once when the Collector is built and shared by every collection step.
     */
    private val dao = TelemetricsDatabase.get(context).dao()
    /**
     * A getter, so each use reads the current default zone; a zone change during collectUsage
     * would shift its day boundaries.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    /**
     * Sources run in a fixed order: calls, SMS, MMS, then usage. Each count is the number of ids
     * the DAO returned other than -1, not the number of rows read.
     */
    suspend fun collectAll(): CollectReport {
        val skipped = mutableListOf<String>()
        val errors = mutableListOf<String>()
        // One resolver serves the call, SMS and MMS readers for this run.
        val contacts = ContactResolver(context)
        var calls = 0
        var messages = 0
        var sessions = 0
        var days = 0

        if (Permissions.granted(context, Manifest.permission.READ_CALL_LOG)) {
            // Five rows returning ids [12, -1, 13, -1, -1] give calls = 2.
            runCatching { calls = dao.insertCalls(readCalls(contacts)).count { it != -1L } }
                .onFailure { errors += "call_log: ${it.message}" }
        } else skipped += "call_log"

        if (Permissions.granted(context, Manifest.permission.READ_SMS)) {
            // The keys are loaded once for both SMS and MMS. If loading throws, an empty set is
            // used, so nothing is filtered and the SMS step still runs.
            val silenceKeys = runCatching { MessageKeySet(dao.smsKeys(SILENCE_EXPORT)) }
                .getOrElse { MessageKeySet(emptyList()) }
            // A message is dropped when silenceKeys.contains matches its contact key, timestamp
            // and direction.
            fun freshMessages(rows: List<MessageEntity>) = rows.filterNot {
                silenceKeys.contains(it.contactKey, it.timestamp, it.outgoing)
            }
            runCatching {
                // SMS and MMS use separate runCatching blocks, so an MMS failure keeps the SMS
                // count and the error names the source that failed.
                messages += dao.insertMessages(freshMessages(readSms(contacts))).count { it != -1L }
            }.onFailure { errors += "sms: ${it.message}" }
            runCatching {
                messages += dao.insertMessages(freshMessages(readMms(contacts))).count { it != -1L }
            }.onFailure { errors += "mms: ${it.message}" }
        } else skipped += "sms"

        if (Permissions.hasUsageAccess(context)) {
            runCatching {
                val result = collectUsage()
                sessions = result.first
                days = result.second
            }.onFailure { errors += "usage: ${it.message}" }
        } else skipped += "usage"

        // Written after all sources, whatever was skipped or recorded as an error.
        Settings(context).lastCollectAt = System.currentTimeMillis()
        return CollectReport(calls, messages, sessions, days, skipped, errors)
    }

    // ---- calls ----

    private fun readCalls(contacts: ContactResolver): List<CallEntity> {
        val out = mutableListOf<CallEntity>()
        val proj = arrayOf(
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE,
            CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME
        )
        // Rows come in ascending DATE order. A null cursor leaves the list empty.
        context.contentResolver.query(
            CallLog.Calls.CONTENT_URI, proj, null, null, CallLog.Calls.DATE
        )?.use { c ->
            while (c.moveToNext()) {
                // A missing number becomes an empty string before the key and name lookups.
                val number = c.getString(1) ?: ""
                // Answered-externally calls count as incoming. Any type not listed becomes
                // unknown.
                val type = when (c.getInt(4)) {
                    CallLog.Calls.INCOMING_TYPE, CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> "incoming"
                    CallLog.Calls.OUTGOING_TYPE -> "outgoing"
                    CallLog.Calls.MISSED_TYPE -> "missed"
                    CallLog.Calls.VOICEMAIL_TYPE -> "voicemail"
                    CallLog.Calls.REJECTED_TYPE -> "rejected"
                    CallLog.Calls.BLOCKED_TYPE -> "blocked"
                    else -> "unknown"
                }
                // The call log's cached name is used unless it is null or blank; otherwise the
                // resolver's name for the number is used.
                out += CallEntity(
                    sourceId = c.getLong(0),
                    startedAt = c.getLong(2),
                    durationSec = c.getLong(3),
                    direction = type,
                    address = contacts.key(number),
                    contactName = c.getString(5)?.takeIf { it.isNotBlank() }
                        ?: contacts.name(number)
                )
            }
        }
        return out
    }

    // ---- sms ----

    private fun readSms(contacts: ContactResolver): List<MessageEntity> {
        val out = mutableListOf<MessageEntity>()
        val proj = arrayOf(
            Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
            Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.BODY
        )
        context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, proj, null, null, Telephony.Sms.DATE
        )?.use { c ->
            while (c.moveToNext()) {
                // Here continue moves the while loop on to the next cursor row.
                val outgoing = when (c.getInt(4)) {
                    Telephony.Sms.MESSAGE_TYPE_SENT -> true
                    Telephony.Sms.MESSAGE_TYPE_INBOX -> false
                    else -> continue // drafts, outbox and the like are skipped
                }
                val address = c.getString(2)
                // The body is used only for counts and is not stored. A null body gives 0
                // characters.
                val body = c.getString(5) ?: ""
                // The sms: and mms: prefixes keep SMS and MMS source ids apart.
                out += MessageEntity(
                    app = "sms",
                    sourceId = "sms:${c.getLong(0)}",
                    captureMethod = "android_provider",
                    threadKey = "sms:${c.getLong(1)}",
                    contactKey = contacts.key(address),
                    contactName = contacts.name(address),
                    timestamp = c.getLong(3),
                    outgoing = outgoing,
                    wordCount = Text.wordCount(body),
                    charCount = body.length
                )
            }
        }
        return out
    }

    private fun readMms(contacts: ContactResolver): List<MessageEntity> {
        val out = mutableListOf<MessageEntity>()
        val proj = arrayOf(Telephony.Mms._ID, Telephony.Mms.THREAD_ID,
            Telephony.Mms.DATE, Telephony.Mms.MESSAGE_BOX)
        context.contentResolver.query(
            Telephony.Mms.CONTENT_URI, proj, null, null, Telephony.Mms.DATE
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // Only inbox and sent boxes are kept. Every other box value skips the row.
                val outgoing = when (c.getInt(3)) {
                    Telephony.Mms.MESSAGE_BOX_INBOX -> false
                    Telephony.Mms.MESSAGE_BOX_SENT -> true
                    else -> continue
                }
                // Each MMS costs two more provider queries: one for its address and one for its
                // text parts.
                val address = mmsAddress(id, outgoing)
                val body = mmsText(id)
                // The thread key reuses the sms: prefix, so SMS and MMS in one thread share a
                // threadKey. MMS DATE is in seconds and is scaled to milliseconds to match SMS, so
                // 1,234 s becomes 1,234,000 ms.
                out += MessageEntity(
                    app = "mms",
                    sourceId = "mms:$id",
                    captureMethod = "android_provider",
                    threadKey = "sms:${c.getLong(1)}",
                    contactKey = contacts.key(address),
                    contactName = contacts.name(address),
                    timestamp = c.getLong(2) * 1000L,
                    outgoing = outgoing,
                    wordCount = Text.wordCount(body),
                    charCount = body.length
                )
            }
        }
        return out
    }

    /** MMS addresses are typed: 137 = FROM (sender), 151 = TO (recipient). */
    private fun mmsAddress(id: Long, outgoing: Boolean): String? {
        // Outgoing messages look for the recipient row and incoming messages for the sender row.
        // The first matching row wins.
        val wantedType = if (outgoing) 151 else 137
        val uri = Uri.parse("content://mms/$id/addr")
        return runCatching {
            context.contentResolver.query(uri, arrayOf("address", "type"), null, null, null)
                ?.use { c -> while (c.moveToNext()) {
                    // The return leaves mmsAddress from inside the inline use and runCatching
                    // lambdas; use still closes the cursor.
                    if (c.getInt(1) == wantedType) return c.getString(0)
                } }
            // Reached when no row has the wanted type or the query returns null. A thrown error
            // also yields null through getOrNull.
            null
        }.getOrNull()
    }

    private fun mmsText(id: Long): String {
        val uri = Uri.parse("content://mms/part")
        // Any failure yields an empty string, so the message is still stored, with zero
        // characters.
        return runCatching {
            val sb = StringBuilder()
            // Only text/plain parts with this message id are read. Parts of other content types
            // add nothing.
            context.contentResolver.query(
                uri, arrayOf("text"), "mid = ? AND ct = 'text/plain'",
                arrayOf(id.toString()), null
            )?.use { c -> while (c.moveToNext()) {
                // Parts are joined with a space: "hi" and "there" give "hi there" of length 8.
                c.getString(0)?.let { if (sb.isNotEmpty()) sb.append(' '); sb.append(it) }
            } }
            sb.toString()
        }.getOrDefault("")
    }

    // ---- usage ----

    /**
     * Storage strategy:
     *  - usage events: assembled sessions                  → app sessions
     *  - usage events: aggregated sessions                 → daily usage (last ~10 days)
     *  - usage stats daily buckets: FALLBACK for days older than that window, and ONLY for
     *    days that have no usage_events data at all.
     * Returns the number of sessions and the number of daily rows written.
     */
    private suspend fun collectUsage(): Pair<Int, Int> {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        // Nine days back plus today makes a ten-day window. fromMs is local midnight at the start
        // of that first day.
        val windowStart = LocalDate.now(zone).minusDays(9)
        val fromMs = windowStart.atStartOfDay(zone).toInstant().toEpochMilli()
        val labels = AppLabels(context)

        // 1. assemble recent sessions
        val events = ArrayList<UsageEvent>()
        val ue = usm.queryEvents(fromMs, now)
        val e = UsageEvents.Event()
        while (ue.hasNextEvent()) {
            // getNextEvent refills the same Event object each time, so its fields are read into a
            // new UsageEvent before the next call.
            ue.getNextEvent(e)
            // Resumes map to FOREGROUND, pauses and stops to BACKGROUND, and screen-off, keyguard
            // and shutdown to SCREEN_OFF. The continue skips every other event type.
            val kind = when (e.eventType) {
                EVENT_ACTIVITY_RESUMED -> UsageEvent.Kind.FOREGROUND
                EVENT_ACTIVITY_PAUSED, EVENT_ACTIVITY_STOPPED -> UsageEvent.Kind.BACKGROUND
                EVENT_SCREEN_NON_INTERACTIVE, EVENT_KEYGUARD_SHOWN, EVENT_DEVICE_SHUTDOWN ->
                    UsageEvent.Kind.SCREEN_OFF
                else -> null
            } ?: continue
            // A null package name becomes empty, and the filter below drops those sessions.
            events += UsageEvent(e.timeStamp, e.packageName ?: "", kind)
        }
        // Sessions shorter than one second are discarded before storage.
        val sessions = Sessionizer.sessions(events)
            .filter { it.durationMillis >= 1_000 && it.packageName.isNotEmpty() }
        // The delete comes before the insert, so the window's sessions are rebuilt from this run's
        // events.
        dao.deleteSessionsFrom(fromMs)
        dao.insertSessions(sessions.map {
            AppSessionEntity(it.packageName, it.startMillis, it.endMillis,
                labels.label(it.packageName))
        })

        // 2. aggregate the recent window from those sessions
        val aggregated = Sessionizer.daily(sessions, zone)
            .filter { it.date >= windowStart }
        // Days are passed as ISO strings from LocalDate.toString. The delete comes before the
        // upsert, so event rows in the window are replaced by this run's aggregates.
        dao.deleteEventDailyFrom(windowStart.toString())
        dao.upsertDaily(aggregated.map {
            // Integer division truncates: 90,500 ms is stored as 90 s.
            AppUsageDailyEntity(
                packageName = it.packageName, day = it.date.toString(),
                foregroundSec = it.foregroundMillis / 1000L,
                sessionCount = it.sessions, method = "usage_events",
                appLabel = labels.label(it.packageName)
            )
        })

        // 3. fallback: system daily buckets for days with no event-derived data
        val coveredDates = dao.daysWithEventData().toHashSet()
        // This is 400 days in milliseconds. The bucket query ends at fromMs, so it covers only
        // days before the window.
        val lookback = now - 400L * 24 * 60 * 60 * 1000
        val buckets = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, lookback, fromMs)
        val fallback = HashMap<Pair<String, String>, Long>()
        for (stat in buckets ?: emptyList()) {
            // Buckets with no foreground time are skipped.
            if (stat.totalTimeInForeground <= 0) continue
            // bucket spanning more than 26 hours: can't place the time by day
            if (stat.lastTimeStamp - stat.firstTimeStamp > 26L * 60 * 60 * 1000) continue
            // A bucket's time is credited to the local date of its first timestamp.
            val date = Instant.ofEpochMilli(stat.firstTimeStamp).atZone(zone).toLocalDate()
            if (date >= windowStart) continue        // events already own the recent window
            // The check is by date only. A day with any event-derived row is skipped, even for
            // packages missing from that day.
            if (date.toString() in coveredDates) continue
            val key = stat.packageName to date.toString()
            // Buckets for the same package and day are summed: 3,600,000 ms and 1,800,000 ms give
            // 5,400,000 ms, stored as 5,400 s.
            fallback[key] = (fallback[key] ?: 0L) + stat.totalTimeInForeground
        }
        // Fallback rows are tagged usage_stats_daily, so they can be told apart from usage_events
        // rows.
        dao.upsertDaily(fallback.map { (k, millis) ->
            AppUsageDailyEntity(k.first, k.second, millis / 1000L, null,
                "usage_stats_daily", labels.label(k.first))
        })
        // The day count adds event rows to fallback rows, so 40 and 12 give 52.
        return sessions.size to (aggregated.size + fallback.size)
    }

    /**
     * The when in collectUsage compares e.eventType against these values. Event types not listed
     * here are ignored.
     */
    private companion object {
        // raw UsageEvents.Event type values
        const val EVENT_ACTIVITY_RESUMED = 1
        const val EVENT_ACTIVITY_PAUSED = 2
        const val EVENT_ACTIVITY_STOPPED = 23
        const val EVENT_SCREEN_NON_INTERACTIVE = 16
        const val EVENT_KEYGUARD_SHOWN = 17
        const val EVENT_DEVICE_SHUTDOWN = 26
    }
}
