/*
 * Runs the core parsers and calculators on small inputs built in memory and compares each result
 * with worked expectations. It covers WhatsApp text exports, SMS backup XML, tar archives,
 * sessions built from usage events, daily totals, word counting, address normalizing and the
 * message-key set. No file, database or Android runtime is involved. The helpers times, sms,
 * entries and e only shorten the calls.
 */
package com.beltedor.telemetrics

import com.beltedor.telemetrics.core.Session
import com.beltedor.telemetrics.core.Sessionizer
import com.beltedor.telemetrics.core.SmsBackupXmlParser
import com.beltedor.telemetrics.core.TarReader
import com.beltedor.telemetrics.core.Text
import com.beltedor.telemetrics.core.UsageEvent
import com.beltedor.telemetrics.core.UsageEvent.Kind.BACKGROUND
import com.beltedor.telemetrics.core.UsageEvent.Kind.FOREGROUND
import com.beltedor.telemetrics.core.UsageEvent.Kind.SCREEN_OFF
import com.beltedor.telemetrics.core.WhatsAppParser
import com.beltedor.telemetrics.core.WhatsAppParser.DateOrder
import com.beltedor.telemetrics.data.MessageKey
import com.beltedor.telemetrics.data.MessageKeySet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.StringReader
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

/** The parsers and calculators that the imports and the collection rest on. */
class ParserTest {

    /**
     * Keeps only each parsed message's timestamp; hint is handed to the parser as the preferred
     * date order, and null lets the file decide.
     */
    private fun times(text: String, hint: DateOrder? = null) = WhatsAppParser.parse(text, hint).messages.map { it.time }

    @Test fun whatsAppAndroidAndIosLinesWithTheirClocks() {
        // Mixes a dash-separated line, a bracketed line with seconds and a dotted two-digit-year
        // date, an "à" separator, a line with no date prefix and a line with no "sender:" part.
        val r = WhatsAppParser.parse("""
            31/12/2023, 23:59 - Alice: Yes sir
            ${"\u200E"}[01.01.24 00:00:05] Bob: Bonne année
            02/01/2024 à 08:15 - Alice: deux
            lignes
            02/01/2024, 08:16 - Alice a créé le groupe « Famille »
        """.trimIndent())
        // The 31 can only be a day, so the whole file reads day-first, and the dotted date takes
        // the same order.
        assertEquals(DateOrder.DMY, r.dateOrder)
        assertEquals(listOf(LocalDateTime.of(2023, 12, 31, 23, 59), LocalDateTime.of(2024, 1, 1, 0, 0, 5),
            LocalDateTime.of(2024, 1, 2, 8, 15)), r.messages.map { it.time })
        assertEquals(listOf("Alice", "Bob", "Alice"), r.messages.map { it.sender })
        // A line without a date prefix is joined to the previous message's text with a newline.
        assertEquals("deux\nlignes", r.messages[2].text)
        // The group line has no sender separator, so it is counted here instead of becoming a
        // message.
        assertEquals(1, r.skippedSystemLines)
        // 12-hour clocks: 12:05 AM becomes 00:05, 12:30 PM stays 12:30, and "p.m." with dots gives
        // 13:00. Year 23 reads as 2023, and the 31 in the first field makes this file month-first.
        assertEquals(listOf(LocalDateTime.of(2023, 12, 31, 0, 5), LocalDateTime.of(2024, 1, 2, 12, 30), LocalDateTime.of(2024, 1, 2, 13, 0)),
            times("12/31/23, 12:05\u202FAM - A: x\n1/2/24, 12:30 PM - A: y\n1/2/24, 1:00 p.m. - A: z"))
    }

    /**
     * One order holds for every line of a file: an ambiguous date reads day-first by default, an
     * MDY hint flips it, and a field above 12 anywhere overrides the hint.
     */
    @Test fun whatsAppDateOrderIsDecidedForTheWholeFile() {
        val ambiguous = "01/02/2024, 10:00 - A: x"
        assertEquals(LocalDate.of(2024, 2, 1), times(ambiguous).single().toLocalDate())
        assertEquals(LocalDate.of(2024, 1, 2), times(ambiguous, DateOrder.MDY).single().toLocalDate())
        // The 13 in the second line's first field forces day-first, so the first line reads as
        // day-first despite the MDY hint.
        assertEquals(LocalDate.of(2024, 2, 1), times("$ambiguous\n13/02/2024, 10:00 - A: y", DateOrder.MDY).first().toLocalDate())
        // Here the 13 is in the second field, so month-first wins with no hint and the first line
        // becomes the second of January.
        assertEquals(LocalDate.of(2024, 1, 2), times("$ambiguous\n01/13/2024, 10:00 - A: y").first().toLocalDate())
        assertEquals(LocalDate.of(2024, 1, 2), times("2024-01-02, 10:00 - A: x").single().toLocalDate())
        // With no hint, a PM marker on the line is enough to read the ambiguous date month-first,
        // unlike the same date with a 24-hour clock.
        assertEquals(LocalDate.of(2024, 1, 2), times("01/02/2024, 10:00 PM - A: x").single().toLocalDate())
    }

    /**
     * Media, missing-image and deleted-message placeholders count zero words, and plain text
     * counts one per word.
     */
    @Test fun whatsAppPlaceholdersCountNoWords() {
        val r = WhatsAppParser.parse("01/02/2024, 10:00 - A: <Médias omis>\n01/02/2024, 10:01 - A: image absente\n" +
            "01/02/2024, 10:02 - A: This message was deleted\n01/02/2024, 10:03 - A: trois mots ici")
        assertEquals(listOf(0, 0, 0, 3), r.messages.map { it.wordCount })
    }

    private fun sms(xml: String) = SmsBackupXmlParser.parse(StringReader(xml))

    @Test fun smsBackupDirectionsDatesAndNulls() {
        // Covers a body of "null", a seconds date, a draft (type 4), an address of "null", a
        // multi-address MMS joined by "~", and an MMS with msg_box 23 and no address.
        val r = sms("""<smses><sms address="+331" date="1700000000" type="1" body="null" />
            <sms address="+332" date="1700000000123" type="2" body="a b" />
            <sms address="+333" date="1" type="4" body="brouillon" /><sms address="null" date="1" type="1" />
            <mms date="1700000001" msg_box="20" address="+334~+335"><part ct="text/plain" text="x" /></mms>
            <mms date="1700000002" msg_box="23" /></smses>""")
        // Type 1 and msg_box 20 read as incoming and type 2 as outgoing; of the "~"-joined
        // addresses only the first is kept.
        assertEquals(listOf("+331" to false, "+332" to true, "+334" to false), r.items.map { it.address to it.outgoing })
        // A date given in seconds is multiplied by 1000, so 1700000000 becomes 1700000000000,
        // while a date already in milliseconds passes unchanged.
        assertEquals(listOf(1_700_000_000_000, 1_700_000_000_123, 1_700_000_001_000), r.items.map { it.dateMillis })
        // A literal "null" body counts as empty: zero words and zero characters.
        assertEquals(0 to 0, r.items[0].let { it.wordCount to it.charCount })
        assertEquals(3, r.skipped)   // draft, "null" address, sent MMS without any address
        // rootTag reports the name of the outer element.
        assertEquals("smses", r.rootTag)
    }

    @Test fun smsBackupMmsPartsAddressesAndEntities() {
        val r = sms("""<?xml version="1.0"?><smses><mms date="1700000000000" msg_box="2">
            <part ct="text/plain" text="Caf&#233; &amp; th&#xE9;" /><part ct="image/jpeg" text="null" /><part ct="text/plain" text="a&gt;b 'ok'" />
            <addr address="+33700" type="137" /><addr address="+33611" type="151" /><addr address="+33622" type="151" />
            </mms><sms address='+339' date='1700000000000' type='1' body='1 > 0 &quot;vrai&quot;' />
            <mms date="1700000009000" msg_box="1"><addr address="+33633" type="137" /><part ct="text/plain" text="coupé" />""")
        // The last MMS is never closed, and the document ends inside it, yet it still comes out as
        // the third item.
        val (mms, sms, cut) = r.items
        // The outgoing MMS (msg_box 2) takes its first type-151 addr. Its text/plain parts give
        // Café and thé plus a>b and 'ok', four words, because a lone "&" counts none; the image
        // part's "null" is ignored.
        assertEquals(listOf("+33611", "true", "4"), listOf(mms.address, "${mms.outgoing}", "${mms.wordCount}"))
        // Text parts are joined with one space after entities are decoded, so the count is that of
        // the joined string.
        assertEquals("Café & thé a>b 'ok'".length, mms.charCount)
        assertEquals("1 > 0 \"vrai\"".length, sms.charCount)
        // The incoming MMS (msg_box 1) takes the type-137 addr, and its one text part counts one
        // word.
        assertEquals("+33633" to 1, cut.address to cut.wordCount)
        // Two separate surrogate references decode to the two chars of one pair, and a reference
        // beyond the Unicode range stays as literal text.
        assertEquals("é\uD83D\uDE00&#99999999;", SmsBackupXmlParser.decode("&#233;&#xD83D;&#xDE00;&#99999999;"))
    }

    /**
     * Calls next until it returns null. Data is copied only for names ending in "b", so TarReader
     * must skip unread data and its padding on its own to reach the next header.
     */
    private fun entries(bytes: ByteArray): List<Pair<String, String>> {
        val reader = TarReader(bytes.inputStream())
        return generateSequence { reader.next() }.map { e ->
            e.name to ByteArrayOutputStream().also { if (e.name.endsWith("b")) reader.copyEntryTo(it) }.toString()
        }.toList()
    }

    /**
     * With a ustar prefix, names come out as "pre/" plus name. The unread 700-byte entry a spans
     * two padded blocks, which must be skipped so that b is read at the right offset.
     */
    @Test fun tarNamesFromPrefixGnuAndPaxWithPadding() {
        val long = "d/" + "x".repeat(150) + "b"
        assertEquals(listOf("pre/a" to "", "pre/b" to "z".repeat(700), "pre/c" to ""),
            entries(tar(Triple("a", '0', ByteArray(700)), Triple("b", '0', "z".repeat(700).toByteArray()), Triple("c", '0', ByteArray(0)), prefix = "pre")))
        // A 'L' entry's NUL-terminated data replaces the name of the header that follows it.
        assertEquals(listOf(long to "gnu"), entries(tar(Triple("././@LongLink", 'L', long.toByteArray() + 0), Triple("short", '0', "gnu".toByteArray()))))
        // A pax record is "length key=value\n", with the length counting itself: "path=" plus the
        // 153-char name plus the newline gives 159, and adding "159 " gives 163.
        val record = "path=$long\n".let { "${it.length + 4} $it" }
        assertEquals(listOf(long to "pax"), entries(tar(Triple("PaxHeader", 'x', record.toByteArray()), Triple("short", '0', "pax".toByteArray()))))
    }

    @Test fun truncatedTarFailsLoudly() {
        val whole = tar(Triple("b", '0', ByteArray(2000)))
        // 1000 bytes keep the 512-byte header and 488 data bytes, so next succeeds but copying the
        // 2000-byte entry hits the end.
        val cutInData = TarReader(whole.copyOf(1000).inputStream())
        cutInData.next()
        assertThrows(EOFException::class.java) { cutInData.copyEntryTo(ByteArrayOutputStream()) }
        // 300 bytes is less than one header, so next throws instead of returning null; only an
        // empty stream ends cleanly.
        assertThrows(EOFException::class.java) { TarReader(whole.copyOf(300).inputStream()).next() }
        assertNull(TarReader(ByteArray(0).inputStream()).next())
    }

    private fun e(t: Long, pkg: String, kind: UsageEvent.Kind) = UsageEvent(t, pkg, kind)

    /**
     * Trace: b going to the background at 1000 is ignored because b is not in front; a goes back
     * at 5000 and returns at 6500, and that 1.5 s gap merges the two runs. b taking the front at
     * 9000 ends a, screen off at 12000 ends b, c's zero-length run is dropped, and d, never
     * closed, is dropped.
     */
    @Test fun sessionsEndOnBackgroundAnotherAppOrScreenOffAndMergeWithinTheGap() {
        val s = Sessionizer.sessions(listOf(
            e(0, "a", FOREGROUND), e(1_000, "b", BACKGROUND), e(5_000, "a", BACKGROUND),
            e(6_500, "a", FOREGROUND), e(9_000, "b", FOREGROUND), e(12_000, "x", SCREEN_OFF),
            e(20_000, "c", FOREGROUND), e(20_000, "c", BACKGROUND), e(30_000, "d", FOREGROUND)))
        assertEquals(listOf(Session("a", 0, 9_000), Session("b", 9_000, 12_000)), s)
        // Passing endMillis closes a session still open at the end of the input.
        assertEquals(Session("d", 30_000, 31_000), Sessionizer.sessions(listOf(e(30_000, "d", FOREGROUND)), endMillis = 31_000).single())
    }

    /**
     * A session from 23:00 to 01:00 two days later spans the DST change: the middle day is only 23
     * hours long, and the session counts once, on its start day.
     */
    @Test fun dailyTotalsSplitAtMidnightCountOneOpenAndFollowDst() {
        val paris = ZoneId.of("Europe/Paris")
        fun ms(d: LocalDateTime) = d.atZone(paris).toInstant().toEpochMilli()
        val days = Sessionizer.daily(listOf(
            Session("a", ms(LocalDateTime.of(2026, 3, 28, 23, 0)), ms(LocalDateTime.of(2026, 3, 30, 1, 0)))), paris)
        assertEquals(listOf(LocalDate.of(2026, 3, 28), LocalDate.of(2026, 3, 29), LocalDate.of(2026, 3, 30)), days.map { it.date })
        assertEquals(listOf(1L, 23L, 1L), days.map { it.foregroundMillis / 3_600_000 })
        assertEquals(listOf(1, 0, 0), days.map { it.sessions })
    }

    @Test fun wordsAndAddresses() {
        // The dash-only string counts no word; "l'été" is one word and the lone comma none, so the
        // count is 3.
        assertEquals(listOf(0, 0, 3, 2), listOf(null, " — ", "l'été 2024 , ok", "a\n\tb").map(Text::wordCount))
        // A leading 00 becomes "+" and spaces, parentheses and hyphens are dropped; e-mails and
        // names are trimmed and lowercased, and a blank gives "".
        assertEquals(listOf("+33612345678", "+33612345678", "bob@example.org", "service", ""),
            listOf("0033 6 12 34 56 78", "+33 (6) 12-34-56-78", " Bob@Example.ORG ", "Service", " ").map(Text::normalizeAddress))
    }

    /**
     * The assertions fit whole-second buckets that match their neighbours: the key at 1500 ms is
     * second 1, so 0 (second 0) and 2999 (second 2) match and 3000 (second 3) does not. Address
     * and direction must also be equal.
     */
    @Test fun messageKeysMatchWithinOneSecond() {
        val keys = MessageKeySet(listOf(MessageKey("+331", 1_500, false)))
        assertTrue(keys.contains("+331", 0, false))
        assertTrue(keys.contains("+331", 2_999, false))
        assertFalse(keys.contains("+331", 3_000, false))
        assertFalse(keys.contains("+331", 1_500, true))
        assertFalse(keys.contains("+332", 1_500, false))
        keys.add("+332", 10_000, true)
        // A key added after construction is matched too: 11200 ms falls in the second next to
        // 10000.
        assertTrue(keys.contains("+332", 11_200, true))
    }
}
