package com.beltedor.telemetrics.core

import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Detect and parse WhatsApp chat exports, Android and iOS.
 *
 * Formats:
 * - Android: `31/12/2023, 23:59 - Sender: Yes sir`
 *            `31.12.2023 23:59 - Sender: Yes sir`
 *            `31.12.23 23:59:59 - Sender: Yes sir` (seconds, 2-digit year)
 *            `12/31/2023, 11:59 PM - Sender: Yes sir` (US, 12-hour)
 *            French: `à` replaces `at`
 * - iOS:     `[31/12/2023 23:59:59] Sender: Yes sir`
 *            (seconds and optional LRM/RLM marks handled below)
 *
 * Parsing is deliberately lenient: lines that do not look like a message
 * are folded into the previous message (multi-line bodies), lines that
 * belong to nobody (system notices like "X created the group") are skipped.
 */
object WhatsAppParser {

    enum class DateOrder { DMY, MDY, YMD }

    data class ParsedMessage(val time: LocalDateTime, val sender: String, val text: String) {
        val wordCount: Int get() = if (isPlaceholder(text)) 0 else Text.wordCount(text)
    }

    data class Result(
        val messages: List<ParsedMessage>,
        val dateOrder: DateOrder,
        /** Lines skipped as system notices / non-message events. */
        val skippedSystemLines: Int,
    ) {
        val senders: List<String> get() = messages.groupingBy { it.sender }
            .eachCount().entries.sortedByDescending { it.value }.map { it.key }

        /**
         * Export timestamps carry no zone, so the caller supplies one.
         */
        fun timeMillis(m: ParsedMessage, zone: ZoneId): Long =
            m.time.atZone(zone).toInstant().toEpochMilli()
    }

    /** Media placeholders carry no words. */
    private val PLACEHOLDERS = listOf(
        Regex("^<.*(omis|omitted|absent|attached|joint).*>$", RegexOption.IGNORE_CASE),
        Regex("^(image|vidéo|video|audio|sticker|GIF|document) (absente?|omitted|omis)$", RegexOption.IGNORE_CASE),
        Regex("^(Ce message a été supprimé|Vous avez supprimé ce message|This message was deleted|You deleted this message)\\.?$", RegexOption.IGNORE_CASE),
        Regex("^null$"),
    )

    fun isPlaceholder(text: String): Boolean = PLACEHOLDERS.any { it.matches(text.trim()) }

    private const val DATE = """(\d{1,4})[./-](\d{1,2})[./-](\d{1,4})"""
    private const val TIME = """(\d{1,2})[:.](\d{2})(?:[:.](\d{2}))?\s*([AaPp]\.?\s?[Mm]\.?)?"""

    // Android: `date, time - Sender: text` or `date time - Sender: text`
    // Note: some forms use '.' as time separator.
    private val ANDROID = Regex("""^$DATE,?\s+(?:à\s+|at\s+)?$TIME\s+[-–]\s+(.*)$""")

    // iOS: `[date, time] Sender: text`
    private val IOS = Regex("""^\[$DATE,?\s+(?:à\s+|at\s+)?$TIME]\s+(.*)$""")

    // A system notice like "X created group Y" has no colon, so it is not a message.
    private val SENDER = Regex("""^([^:]{1,80}?):\s(.*)$""", RegexOption.DOT_MATCHES_ALL)

    // Invisible marks often injected in timestamps.
    private val INVISIBLE = Regex("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]")
    /**
     * Narrow and ordinary no-break spaces, which often precede AM/PM, become plain spaces so the
     * \s in the patterns matches them.
     */
    private fun clean(line: String) =
        INVISIBLE.replace(line, "").replace('\u202F', ' ').replace('\u00A0', ' ')

    fun parse(content: String, localeHint: DateOrder? = null): Result {
        val raws = mutableListOf<Raw>()
        var skipped = 0

        for (rawLine in content.lines()) {
            val line = clean(rawLine)
            val m = IOS.matchEntire(line) ?: ANDROID.matchEntire(line)
            if (m != null) {
                val g = m.groupValues
                raws += Raw(
                    a = g[1].toInt(), b = g[2].toInt(), c = g[3].toInt(),
                    aDigits = g[1].length,
                    hour = g[4].toInt(), minute = g[5].toInt(),
                    second = g[6].ifEmpty { "0" }.toInt(),
                    ampm = g[7].takeIf { it.isNotEmpty() }, body = g[8],
                )
                continue
            }
            // Continuation of a multi-line message.
            if (raws.isNotEmpty() && line.isNotEmpty()) {
                // Each line without a timestamp is appended to the previous message's body. Lines
                // before the first timestamp, and blank lines, are dropped.
                val last = raws.removeAt(raws.size - 1)
                raws += last.copy(body = last.body + "\n" + line)
            }
        }

        // The date order is decided once for the whole file, not per line. Any four-digit first
        // field means year-first. A first field above 12 anywhere (e.g. 31/12) forces day-first,
        // and a second field above 12 forces month-first.
        val order = when {
            raws.any { it.aDigits == 4 } -> DateOrder.YMD
            raws.any { it.a > 12 } -> DateOrder.DMY
            raws.any { it.b > 12 } -> DateOrder.MDY
            localeHint != null -> localeHint
            // 12-hour clocks are a US tell; otherwise assume world majority.
            else -> if (raws.any { it.ampm != null }) DateOrder.MDY else DateOrder.DMY
        }

        val messages = buildList {
            for (r in raws) {
                // The sender is everything before the first colon, up to 80 characters, and must
                // be followed by whitespace. The body may span several lines. Bodies without this
                // shape count as skipped.
                val sm = SENDER.matchEntire(r.body)
                if (sm == null) { skipped++; continue }
                val time = toDateTime(r, order)
                if (time == null) { skipped++; continue }
                add(ParsedMessage(
                    time = time,
                    sender = sm.groupValues[1].trim(),
                    text = sm.groupValues[2],
                ))
            }
        }
        return Result(messages, order, skipped)
    }

    private fun toDateTime(r: Raw, order: DateOrder): LocalDateTime? {
        val (y, mo, d) = when (order) {
            DateOrder.DMY -> Triple(r.c, r.b, r.a)
            DateOrder.MDY -> Triple(r.c, r.a, r.b)
            DateOrder.YMD -> Triple(r.a, r.b, r.c)
        }
        // Two-digit years are read as 2000-2099, so 99 becomes 2099.
        val year = if (y < 100) 2000 + y else y // 23 -> 2023
        var hour = r.hour
        // Turns "P.M." or "pm" into "p". 12 AM becomes hour 0, 12 PM stays 12, and 1 PM becomes
        // 13.
        val pm = r.ampm?.lowercase()?.filter { it == 'a' || it == 'p' }
        if (pm == "p" && hour < 12) hour += 12
        if (pm == "a" && hour == 12) hour = 0
        // Impossible dates such as 31/02 or month 13 throw here, giving null, so the line is
        // counted as skipped.
        return try {
            LocalDateTime.of(year, mo, d, hour, r.minute, r.second)
        } catch (_: Exception) {
            null
        }
    }

    private data class Raw(
        val a: Int, val b: Int, val c: Int, val aDigits: Int,
        val hour: Int, val minute: Int, val second: Int,
        val ampm: String?, val body: String,
    )
}
