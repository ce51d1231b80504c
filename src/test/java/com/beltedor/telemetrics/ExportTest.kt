/*
 * Robolectric tests for CSV export from the Data tab, plus unit checks of the CSV formatting,
 * schema, address and pseudonym helpers. setUp empties the database and keeps the documents
 * provider returned by StandIns.register(). It creates its Export directory and seeds one call,
 * two messages in one thread, one daily usage row and one session. It then scrolls the Data tab to
 * Exporter maintenant. The export tests pick that directory as a document tree and read the
 * written files straight from disk under docs.root.
 */
package com.beltedor.telemetrics

import android.provider.DocumentsContract
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.beltedor.telemetrics.core.CsvFormats
import com.beltedor.telemetrics.core.CsvSchema
import com.beltedor.telemetrics.core.CsvWriter
import com.beltedor.telemetrics.core.Pseudonymizer
import com.beltedor.telemetrics.data.AppSessionEntity
import com.beltedor.telemetrics.data.AppUsageDailyEntity
import com.beltedor.telemetrics.data.CallEntity
import com.beltedor.telemetrics.data.MessageEntity
import com.beltedor.telemetrics.data.Settings
import com.beltedor.telemetrics.export.CsvExporter
import com.beltedor.telemetrics.export.addressOf
import com.beltedor.telemetrics.export.channelOf
import com.beltedor.telemetrics.stubs.DocumentsStandIn
import com.beltedor.telemetrics.stubs.StandIns
import com.beltedor.telemetrics.work.Scheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.time.ZoneId
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** Export now, automatic export, pseudonymization and clearing all data from the Data tab. */
@RunWith(AndroidJUnit4::class)
class ExportTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun finishJobs() = compose.waitForJob()
    private lateinit var docs: DocumentsStandIn
    private val folder get() = File(docs.root, "Export")
    private val t0 = 1_764_600_000_000L

    @Before fun setUp() {
        emptyDatabase()
        docs = StandIns.register()
        folder.mkdirs()
        db {
            insertCalls(listOf(CallEntity(0, 7, t0, 65, "outgoing", "+33612345678", "Alice")))
            insertMessages(listOf(
                MessageEntity(0, "sms", "sms:1", "android_provider", "sms:3", "+33612345678", "Alice", t0, false, 2, 9),
                MessageEntity(0, "mms", "mms:2", "android_provider", "sms:3", "+33612345678", "Alice", t0 + 90_000, true, 1, 2),
            ))
            upsertDaily(listOf(AppUsageDailyEntity("org.example.maps", "2026-12-01", 600, 2, "usage_events", "Cartes")))
            insertSessions(listOf(AppSessionEntity("org.example.maps", t0, t0 + 300_000, "Cartes")))
        }
        compose.click("Données")
        compose.scrollTo("Exporter maintenant")
    }

    /**
     * Matches only clickable nodes, so a label that also appears in a status text cannot be taken
     * for the button.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    private fun chooseFolder() {
        // The tree URI's document id is Export, the same directory that folder reads from disk.
        compose.pick("Choisir un dossier", DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, "Export"))
        compose.waitForText("Dossier : Export")
    }

    /**
     * Rows end in CRLF; splitting on it and dropping empty pieces leaves the header followed by
     * the data lines.
     */
    private fun csv(name: String) = File(folder, name).readText().split("\r\n").filter { it.isNotEmpty() }

    @Test fun exportNowWritesTheFilesPseudonymizedOrNot() {
        // With no folder chosen, export and the Quotidien frequency are disabled, while Désactivé
        // stays enabled.
        button("Exporter maintenant").assertIsNotEnabled()
        button("Quotidien").assertIsNotEnabled()
        button("Désactivé").assertIsEnabled()
        chooseFolder()
        // Picking the folder must leave a persisted URI permission on the tree.
        assertTrue(app().contentResolver.persistedUriPermissions.any { it.uri.lastPathSegment == "Export" })
        button("Exporter maintenant").assertIsEnabled()

        compose.click("Exporter maintenant")
        // 6 files: five CSV datasets plus README_SCHEMA.txt. 6 rows: 1 call + 2 messages + 1 daily
        // row + 1 session + 1 reply time.
        compose.waitForText("6 fichiers, 6 lignes exportés.")
        compose.waitForText("Dernier export : 6 fichiers, 6 lignes exportés.")
        assertEquals(listOf("README_SCHEMA.txt", "app_sessions.csv", "app_usage_daily.csv", "calls.csv", "messages.csv",
            "reply_times.csv"), folder.list()!!.sorted())
        assertEquals(CsvSchema.CALLS.header.joinToString(","), csv("calls.csv")[0])
        val call = csv("calls.csv")[1].split(",")
        // The first export is pseudonymized: column 5 holds a c_ contact id, and columns 6 and 7
        // are empty.
        assertTrue(call[5].startsWith("c_"))
        assertEquals(listOf("", ""), call.subList(6, 8))
        // The outgoing MMS 90,000 ms after the incoming SMS in the same thread gives one reply row
        // whose column 3 is me.
        assertEquals("me", csv("reply_times.csv")[1].split(",")[3])

        compose.click("Pseudonymiser l'export")
        compose.click("Exporter maintenant")
        // The file is polled because the second export's status text is identical to the first
        // one's.
        compose.waitUntil(10_000) { File(folder, "messages.csv").readText().contains("Alice") }
        // Overwritten, not appended; names and addresses now written; ids unchanged.
        assertEquals(2, csv("calls.csv").size)
        val plain = csv("calls.csv")[1].split(",")
        // The contact id matches the pseudonymized run, so ids do not depend on the switch; only
        // the name and address columns are filled in.
        assertEquals(listOf(call[5], "Alice", "+33612345678"), plain.subList(5, 8))
        assertEquals("+33612345678", csv("messages.csv")[1].split(",")[6])
    }

    @Test fun automaticExportFollowsTheChosenFrequency() {
        val wm = WorkManager.getInstance(app())
        fun work() = wm.getWorkInfosForUniqueWork(Scheduler.EXPORT_WORK).get().singleOrNull()
        chooseFolder()
        compose.click("Hebdomadaire")
        // Hebdomadaire enqueues the export job with a 7-day repeat interval.
        assertEquals(TimeUnit.DAYS.toMillis(7), work()!!.periodicityInfo!!.repeatIntervalMillis)
        WorkManagerTestInitHelper.getTestDriver(app())!!.setPeriodDelayMet(work()!!.id)
        // Running the period fills lastExportStatus through ExportWorker, and the folder holds the
        // same 6 files.
        assertEquals("6 fichiers, 6 lignes exportés.", Settings(app()).lastExportStatus)
        assertEquals(6, folder.list()!!.size)
        compose.click("Quotidien")
        assertEquals(TimeUnit.DAYS.toMillis(1), work()!!.periodicityInfo!!.repeatIntervalMillis)
        compose.click("Désactivé")
        // Désactivé cancels the unique work; the cancelled entry is still returned by name.
        assertEquals(WorkInfo.State.CANCELLED, work()!!.state)
    }

    @Test fun clearAllAsksThenEmptiesEveryTable() {
        compose.scrollTo("Tout effacer")
        compose.click("Tout effacer")
        compose.waitForText("Effacer définitivement toutes les données enregistrées ?")
        compose.click("Annuler")
        // Cancelling the confirmation leaves both messages in place.
        assertEquals(2, db { allMessages() }.size)
        compose.click("Tout effacer")
        compose.click("Effacer")
        compose.waitForText("Toutes les données ont été effacées.")
        // Calls, messages, daily rows and sessions are all emptied, and the report tab then shows
        // no data.
        assertEquals(listOf(0, 0, 0, 0), db { listOf(allCalls().size, allMessages().size, allDaily().size, allSessions().size) })
        compose.click("Rapport")
        compose.waitForText("Aucune donnée")
    }

    @Test fun usageDayOffsetIsWrittenPlusZeroInUtc() = runBlocking {
        val zone = TimeZone.getDefault()
        // With the JVM default zone set to UTC, the offset column reads +00:00. The finally block
        // restores the zone so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val files = HashMap<String, java.io.ByteArrayOutputStream>()
            // export takes a callback returning an output stream per file name, so the bytes are
            // captured in memory instead of in a document tree.
            CsvExporter(app()).export { name, _ -> java.io.ByteArrayOutputStream().also { files[name] = it } }
            assertEquals("2026-12-01,+00:00,org.example.maps,Cartes,600,2,usage_events",
                files.getValue("app_usage_daily.csv").toString(Charsets.UTF_8).split("\r\n")[1])
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun timestampsKeepTheOffsetAndDropFractions() {
        // The 999 ms added to t0 do not appear, the zone's offset is written after the seconds,
        // and seconds(1,999) truncates to 1.
        assertEquals("2025-12-01T15:40:00+01:00", CsvFormats.timestamp(t0 + 999, ZoneId.of("Europe/Paris")))
        assertEquals("2025-07-01T12:00:00-04:00", CsvFormats.timestamp(1_751_385_600_000, ZoneId.of("America/New_York")))
        assertEquals(1L, CsvFormats.seconds(1_999))
    }

    @Test fun csvFieldsAreQuotedOnlyWhenNeeded() {
        val out = StringBuilder()
        CsvWriter(out).writeRow("plain", null, "a,b", "say \"hi\"", "two\nlines", " padded", 42)
        // Only fields with a comma, a quote, a newline or a leading space are quoted, and inner
        // quotes are doubled. null becomes an empty field, and 42 is written bare.
        assertEquals("plain,,\"a,b\",\"say \"\"hi\"\"\",\"two\nlines\",\" padded\",42\r\n", out.toString())
    }

    @Test fun readmeNamesEveryDatasetAndColumn() {
        // The second and third arguments show up in the text as "pseudonymized: true" and "168 h".
        val readme = CsvSchema.readme("2026-12-01T10:00:00+01:00", true, 168)
        for (d in CsvSchema.ALL) {
            assertTrue(d.fileName, readme.contains(d.fileName + "\n"))
            d.columns.forEach { assertTrue(it.name, readme.contains("  - ${it.name} (${it.type}) : ")) }
        }
        assertTrue(readme.contains("pseudonymized: true") && readme.contains("168 h"))
    }

    @Test fun addressesAndChannelsOfEachApp() {
        // mms shares the sms channel, while other apps keep their own name.
        assertEquals(listOf("sms", "sms", "whatsapp"), listOf("sms", "mms", "whatsapp").map(::channelOf))
        assertEquals("+33612345678", addressOf("mms", "+33612345678"))
        // An empty address gives null, and so does a group key or a name-only key.
        assertEquals(null, addressOf("sms", ""))
        assertEquals("bob@example.org", addressOf("deltachat", "deltachat:bob@example.org"))
        assertEquals(null, addressOf("deltachat", "deltachat:group:Famille"))
        assertEquals(null, addressOf("whatsapp", "whatsapp:Alice"))
    }

    @Test fun pseudonymsAreStableSaltedAndKindSpecific() {
        val p = Pseudonymizer("sel")
        // Empty input stays empty. Otherwise the result is a c_ or t_ prefix plus 16 hex digits;
        // it is equal for equal salt and input, and different across kinds and across salts.
        assertEquals("", p.contactId(""))
        assertEquals("", p.threadId(""))
        assertEquals(p.contactId("+33612345678"), Pseudonymizer("sel").contactId("+33612345678"))
        assertTrue(p.contactId("x").matches(Regex("c_[0-9a-f]{16}")))
        assertTrue(p.threadId("x").matches(Regex("t_[0-9a-f]{16}")))
        assertTrue(p.contactId("x").drop(2) != p.threadId("x").drop(2))
        assertTrue(p.contactId("x") != Pseudonymizer("autre").contactId("x"))
    }
}
