/*
 * Robolectric tests for the three message importers, run both through the Data tab's file pickers
 * and by calling the importer objects directly. Each test starts from an empty database, the
 * documents provider returned by StandIns.register(), and the Data tab open. Helpers build the
 * inputs in memory: chat text, a SQLite database wrapped in a tar, an XML SMS export or a zip.
 * document() then publishes each one under a URI that compose.pick hands to the picker. Results
 * are checked through status texts, stored MessageEntity rows and the importers' returned counts.
 */
package com.beltedor.telemetrics

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltedor.telemetrics.core.WhatsAppParser
import com.beltedor.telemetrics.data.MessageEntity
import com.beltedor.telemetrics.importers.DeltaChatImporter
import com.beltedor.telemetrics.importers.ImportException
import com.beltedor.telemetrics.importers.PendingWhatsApp
import com.beltedor.telemetrics.importers.SilenceImporter
import com.beltedor.telemetrics.importers.WhatsAppImporter
import com.beltedor.telemetrics.stubs.DocumentsStandIn
import com.beltedor.telemetrics.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.ZoneOffset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** WhatsApp, Delta Chat and Silence / SMS Backup imports from the Data tab. */
@RunWith(AndroidJUnit4::class)
class ImportTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun finishJobs() = compose.waitForJob()
    private lateinit var docs: DocumentsStandIn

    /**
     * Seven lines give 5 messages. The continuation line joins the message before it, and the line
     * with no sender is dropped; the media placeholder still counts, making 3 received and 2 sent.
     */
    private val chat = """
        01/12/2026, 09:15 - Alice: Salut, tu viens ce soir ?
        01/12/2026, 09:20 - Moi: Oui, vers 20 h
        01/12/2026, 09:21 - Alice: Super
        on continue demain
        01/12/2026, 09:30 - Les messages et les appels sont chiffrés de bout en bout.
        02/12/2026, 10:00 - Alice: <Médias omis>
        02/12/2026, 10:05 - Moi: ok
    """.trimIndent().toByteArray()

    @Before fun setUp() {
        emptyDatabase()
        docs = StandIns.register()
        compose.click("Données")
    }

    @Test fun whatsAppChatIsImportedAfterChoosingWhoIsMe() {
        val uri = document(docs, "WhatsApp Chat with Alice.txt", chat)
        compose.pick("Importer une discussion WhatsApp", uri)
        // Before import, the dialog shows the chat name taken from the file name and the parsed
        // count; cancelling stores nothing.
        compose.waitForText("Discussion « Alice » : 5 messages")
        compose.click("Annuler")
        assertTrue(db { allMessages() }.isEmpty())

        compose.pick("Importer une discussion WhatsApp", uri)
        compose.waitForText("Discussion « Alice »")
        // Choosing Moi as the user's own sender name makes those 2 messages outgoing.
        compose.click("Moi")
        compose.click("Importer")
        compose.waitForText("5 messages importés (Alice).")
        val stored = db { allMessages() }
        // In a one-to-one chat every message, outgoing ones included, is keyed to the other
        // person.
        assertEquals(setOf("whatsapp:Alice"), stored.map { it.contactKey }.toSet())
        assertEquals(2, stored.count { it.outgoing })

        compose.click("Messages")
        compose.click("WhatsApp")
        compose.waitForText("3 reçus · 2 envoyés")

        // The same file again adds nothing; a file with no message is an error.
        compose.click("Données")
        compose.pick("Importer une discussion WhatsApp", uri)
        compose.waitForText("Discussion « Alice »")
        compose.click("Importer")
        // Reimporting the same file adds 0 rows, so the message ids must be stable between
        // imports.
        compose.waitForText("0 messages importés (Alice).")
        compose.pick("Importer une discussion WhatsApp", document(docs, "vide.txt", "rien ici".toByteArray()))
        compose.waitForText("Erreur : aucun message reconnu dans ce fichier")
    }

    /** A Delta Chat backup: contacts 1 (SELF), 11 and 12; chat 10 single with 11, chat 11 a group. */
    private fun deltaChatDatabase(): ByteArray {
        // The fixture is built as a real SQLite file in the cache directory. Its bytes are read
        // back and the file deleted, so nothing stays on disk.
        val file = File(app().cacheDir, "dc-fixture.sqlite").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE contacts (id INTEGER, addr TEXT, name TEXT, authname TEXT)")
            db.execSQL("CREATE TABLE chats (id INTEGER, type INTEGER, name TEXT)")
            db.execSQL("CREATE TABLE chats_contacts (chat_id INTEGER, contact_id INTEGER)")
            db.execSQL("CREATE TABLE msgs (id INTEGER, chat_id INTEGER, from_id INTEGER, timestamp INTEGER, txt TEXT, hidden INTEGER)")
            db.execSQL("INSERT INTO contacts VALUES (1, 'me@example.org', 'Moi', ''), (11, 'Bob@Example.org', '', 'Bobby'), (12, 'carol@example.org', 'Carol', '')")
            db.execSQL("INSERT INTO chats VALUES (3, 100, 'système'), (10, 100, 'Bob'), (11, 120, 'Famille')")
            db.execSQL("INSERT INTO chats_contacts VALUES (10, 1), (10, 11), (11, 1), (11, 11), (11, 12)")
            // Rows 1 to 4 are ordinary. Row 5 is hidden, row 6 is in chat 3 and row 7 comes from
            // id 2: these are the hidden, system and info cases the import leaves out, so 4
            // remain.
            db.execSQL("""INSERT INTO msgs VALUES
                (1, 10, 11, 1764600000, 'salut toi', 0), (2, 10, 1, 1764600060, 'coucou', 0),
                (3, 11, 12, 1764600120, 'bonjour', 0), (4, 11, 1, 1764600180, 'bonjour à tous', 0),
                (5, 10, 11, 1764600240, 'caché', 1), (6, 3, 11, 1764600300, 'système', 0),
                (7, 10, 2, 1764600360, 'info', 0)""")
        }
        return file.readBytes().also { file.delete() }
    }

    @Test fun deltaChatBackupIsImported() {
        // tar takes (entry name, type flag, bytes); '0' is the tar flag for a regular file.
        val backup = tar(Triple("backup/dc_database_backup.sqlite", '0', deltaChatDatabase()))
        compose.pick("Importer une sauvegarde Delta Chat", document(docs, "backup.tar", backup))
        compose.waitForText("4 messages importés (Delta Chat).")
        // The importer's working copy in the cache directory is removed once the import ends.
        assertFalse(File(app().cacheDir, "deltachat-import.sqlite").exists())
        // A tar holding only a text file yields the "base de données introuvable" error.
        compose.pick("Importer une sauvegarde Delta Chat", document(docs, "autre.tar", tar(Triple("notes.txt", '0', "x".toByteArray()))))
        compose.waitForText("Erreur : base de données introuvable")
        compose.pick("Importer une sauvegarde Delta Chat",
            document(docs, "chiffre.tar", tar(Triple("db.sqlite", '0', ByteArray(4096) { (it * 7).toByte() }))))
        compose.waitForText("Erreur : sauvegarde chiffrée par phrase secrète : non prise en charge")
    }

    @Test fun deltaChatKeepsContactsAndSkipsHiddenSystemAndInfoMessages() = runBlocking {
        val uri = document(docs, "b.tar", tar(Triple("x.sqlite", '0', deltaChatDatabase())))
        assertEquals(4, DeltaChatImporter.import(app(), uri))
        val rows = db { allMessages() }.sortedBy { it.sourceId }
        assertEquals(listOf("dc:1", "dc:2", "dc:3", "dc:4"), rows.map { it.sourceId })
        // Addresses are lowercased. In the group, an incoming message is keyed to its sender and
        // the outgoing one to the group by name.
        assertEquals(listOf("deltachat:bob@example.org", "deltachat:bob@example.org", "deltachat:carol@example.org",
            "deltachat:group:Famille"), rows.map { it.contactKey })
        // When name is empty, contactName falls back to authname; group rows take the chat name.
        assertEquals(listOf("Bobby", "Bobby", "Carol", "Famille"), rows.map { it.contactName })
        assertEquals(listOf(false, true, false, true), rows.map { it.outgoing })
        assertEquals(listOf("deltachat:10", "deltachat:10", "deltachat:11", "deltachat:11"), rows.map { it.threadKey })
        // Delta Chat timestamps are seconds and are stored multiplied by 1000.
        assertEquals(1_764_600_000_000L, rows[0].timestamp)
    }

    /**
     * Four entries: an SMS already on the phone, a sent reply, one with address "null", and an MMS
     * whose type-137 address is the sender.
     */
    private val backupXml = """<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>
        <smses count="4">
          <sms address="+33612345678" date="1764600000000" type="1" body="Déjà sur le téléphone" />
          <sms address="+33612345678" date="1764600100000" type="2" body="Réponse &amp; suite" />
          <sms address="null" date="1764600200000" type="1" body="sans adresse" />
          <mms date="1764600300" msg_box="1"><parts><part ct="text/plain" text="photo" /></parts>
            <addrs><addr address="+33698765432" type="137" /><addr address="+33612345678" type="151" /></addrs></mms>
        </smses>""".toByteArray()

    @Test fun silenceExportIsImportedWithoutThePhonesOwnSms() {
        // This provider row is 400 ms after the first XML SMS, with the same contact and
        // direction, so that SMS counts as a duplicate.
        db { insertMessages(listOf(MessageEntity(0, "sms", "sms:1", "android_provider", "sms:1", "+33612345678", null,
            1_764_600_000_400, false, 3, 20))) }
        compose.pick("Importer un export SMS (XML)", document(docs, "sms.xml", backupXml))
        // 2 imported (the reply and the MMS), 1 duplicate, and 1 ignored (the entry with address
        // "null").
        compose.waitForText("2 messages importés, 1 doublons, 1 ignorés.")
        assertEquals(listOf("silence_export", "silence_export"),
            db { allMessages() }.filter { it.sourceId.startsWith("silence:") }.map { it.captureMethod })
        compose.pick("Importer un export SMS (XML)", document(docs, "vide.xml", "<smses count=\"0\"></smses>".toByteArray()))
        compose.waitForText("Erreur : aucun SMS reconnu")
    }

    @Test fun silenceReimportCountsEveryRowAsDuplicate() = runBlocking {
        val uri = document(docs, "sms.xml", backupXml)
        // Report(imported, duplicates, ignored): on an empty database the 3 entries with an
        // address are imported, and the second run finds all 3 already stored.
        assertEquals(SilenceImporter.Report(3, 0, 1), SilenceImporter.import(app(), uri))
        assertEquals(SilenceImporter.Report(0, 3, 1), SilenceImporter.import(app(), uri))
    }

    /**
     * Builds PendingWhatsApp from parsed lines directly, without a document or the picker.
     */
    private fun pending(vararg lines: String, name: String = "Alice") =
        PendingWhatsApp(name, WhatsAppParser.parse(lines.joinToString("\n")))

    @Test fun whatsAppEntitiesAttributeToThePersonOrTheGroup() {
        val oneToOne = WhatsAppImporter.toEntities(
            pending("01/12/2026, 09:00 - Alice: salut", "01/12/2026, 09:01 - Moi: ok"), "Moi", ZoneOffset.UTC)
        assertEquals(listOf("whatsapp:Alice" to false, "whatsapp:Alice" to true), oneToOne.map { it.contactKey to it.outgoing })
        assertEquals(listOf("Alice", "Alice"), oneToOne.map { it.contactName })

        val group = WhatsAppImporter.toEntities(pending("01/12/2026, 09:00 - Alice: salut",
            "01/12/2026, 09:00 - Bob: yo", "01/12/2026, 09:01 - Moi: ok", name = "Famille"), "Moi", ZoneOffset.UTC)
        // In a group, incoming messages are keyed to each sender and outgoing ones to the group.
        // Every row shares one thread key built from the chat name.
        assertEquals(listOf("whatsapp:Alice", "whatsapp:Bob", "whatsapp:group:Famille"), group.map { it.contactKey })
        assertEquals("Famille", group[2].contactName)
        assertEquals(setOf("whatsapp:Famille"), group.map { it.threadKey }.toSet())
    }

    @Test fun identicalWhatsAppMessagesGetDistinctStableIds() {
        // Two identical lines must get different source ids that stay the same on a second
        // conversion, and the media placeholder counts 0 words and 0 characters.
        val p = pending("01/12/2026, 09:00 - Alice: ok", "01/12/2026, 09:00 - Alice: ok", "01/12/2026, 09:00 - Moi: <Médias omis>")
        val first = WhatsAppImporter.toEntities(p, "Moi", ZoneOffset.UTC)
        assertNotEquals(first[0].sourceId, first[1].sourceId)
        assertEquals(first.map { it.sourceId }, WhatsAppImporter.toEntities(p, "Moi", ZoneOffset.UTC).map { it.sourceId })
        assertEquals(listOf(0, 0), first[2].let { listOf(it.wordCount, it.charCount) })
    }

    @Test fun chatNameComesFromTheFileName() {
        // The name is what follows the English or French export prefix, without the extension. A
        // name with no prefix is kept as is, while an empty remainder or null gives "WhatsApp".
        assertEquals("Alice", WhatsAppImporter.chatNameFromFile("WhatsApp Chat with Alice.zip"))
        assertEquals("Famille", WhatsAppImporter.chatNameFromFile("Discussion WhatsApp avec Famille.txt"))
        assertEquals("notes", WhatsAppImporter.chatNameFromFile("notes"))
        assertEquals("WhatsApp", WhatsAppImporter.chatNameFromFile("WhatsApp Chat with .txt"))
        assertEquals("WhatsApp", WhatsAppImporter.chatNameFromFile(null))
    }

    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> for ((n, d) in entries) { z.putNextEntry(ZipEntry(n)); z.write(d); z.closeEntry() } }
    }.toByteArray()

    @Test fun zipExportIsReadFromItsFirstTextFile() {
        // The zip also holds an image before the text file; the chat is still read from the text
        // entry, and a zip with no text entry throws ImportException.
        val ok = document(docs, "WhatsApp Chat with Alice.zip", zip("IMG-1.jpg" to byteArrayOf(1, 2), "WhatsApp Chat with Alice.txt" to chat))
        val p = WhatsAppImporter.read(app(), ok)
        assertEquals("Alice" to 5, p.chatName to p.result.messages.size)
        val noText = document(docs, "media.zip", zip("IMG-1.jpg" to byteArrayOf(1, 2)))
        assertThrows(ImportException::class.java) { WhatsAppImporter.read(app(), noText) }
    }
}
