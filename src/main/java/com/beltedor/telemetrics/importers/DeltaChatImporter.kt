/*
 * Imports message history from a Delta Chat backup. import copies the first regular tar entry
 * ending in ".sqlite" into a cache file and rejects it unless it starts as a plain SQLite file.
 * readDatabase then reads contacts, group members and visible messages from it, read-only, and
 * builds MessageEntity rows. The DAO inserts these rows, and the returned count leaves out results
 * equal to -1. The cache file is deleted in finally, whether the import succeeds or throws.
 */
package com.beltedor.telemetrics.importers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.beltedor.telemetrics.core.TarReader
import com.beltedor.telemetrics.core.Text
import com.beltedor.telemetrics.data.MessageEntity
import com.beltedor.telemetrics.data.TelemetricsDatabase
import java.io.File
import kotlin.text.Charsets

/**
 * Import de l'historique depuis une sauvegarde Delta Chat (archive tar contenant une base SQLite).
 * La base extraite est lue en lecture seule via l'API Android SQLiteDatabase ; renvoie le nombre
 * de messages effectivement insérés.
 */
object DeltaChatImporter {

    /**
     * Contact id that marks the user's own messages in from_id; it drives isOutgoing and is
     * allowed by the message query's filter.
     */
    private const val SELF = 1L

    suspend fun import(context: Context, uri: Uri): Int {
        // The path is fixed and the file is deleted in finally, so the extracted database does not
        // stay in the cache after the call.
        val tmp = File(context.cacheDir, "deltachat-import.sqlite")
        try {
            val input = context.contentResolver.openInputStream(uri)
                ?: throw ImportException("fichier illisible")
            // Extraction côté application de la base contenue dans l'archive tar.
            var found = false
            input.buffered().use { stream ->
                val reader = TarReader(stream)
                while (true) {
                    val entry = reader.next() ?: break
                    // Type '0' is the tar code for a regular file. Only the first matching entry
                    // is copied, and any later ".sqlite" entries are ignored.
                    if (entry.type == '0' && entry.name.endsWith(".sqlite")) {
                        tmp.outputStream().use { reader.copyEntryTo(it) }
                        found = true
                        break
                    }
                }
            }
            if (!found) {
                throw ImportException("base de données introuvable : est-ce bien une sauvegarde Delta Chat (.tar) ?")
            }
            // Les sauvegardes chiffrées par phrase secrète ont un format illisible par cet import.
            val header = ByteArray(16)
            tmp.inputStream().use { it.read(header) }
            // The first 15 bytes must match the SQLite magic text. Any other content is reported
            // as a passphrase-encrypted backup.
            if (String(header, 0, 15, Charsets.US_ASCII) != "SQLite format 3") {
                throw ImportException("sauvegarde chiffrée par phrase secrète : non prise en charge")
            }
            val rows = readDatabase(tmp)
            val dao = TelemetricsDatabase.get(context).dao()
            // Each insert result that is -1 is left out, so the count covers only rows the DAO
            // reports as inserted.
            return dao.insertMessages(rows).count { it != -1L }
        } finally {
            tmp.delete()
        }
    }

    private fun readDatabase(file: File): List<MessageEntity> {
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            // Contacts : adresse (en minuscules) et nom affiché, avec repli sur l'adresse.
            val directKeys = HashMap<Long, Pair<String, String>>()
            database.rawQuery("SELECT id, addr, name, authname FROM contacts", null).use { c ->
                while (c.moveToNext()) {
                    // A null address becomes an empty string, and lowercasing makes mixed-case
                    // copies of one address produce the same key.
                    val addr = c.getString(1).orEmpty().lowercase()
                    val name = c.getString(2).takeIf { !it.isNullOrBlank() }
                        ?: c.getString(3).takeIf { !it.isNullOrBlank() }
                    // Name resolution example: name blank and authname "Ana" gives "Ana"; if both
                    // are blank, the address is used as the name.
                    directKeys[c.getLong(0)] = addr to (name ?: addr)
                }
            }
            // Pour les discussions de groupe, correspondant représentatif = premier contact-membre.
            val groupContact = HashMap<Long, Long>()
            // putIfAbsent keeps the first member row returned for each chat, so that contact
            // stands for the chat.
            database.rawQuery(
                "SELECT chat_id, contact_id FROM chats_contacts WHERE contact_id > 9", null,
            ).use { c ->
                while (c.moveToNext()) groupContact.putIfAbsent(c.getLong(0), c.getLong(1))
            }

            val rows = mutableListOf<MessageEntity>()
            database.rawQuery(
                """SELECT m.id, m.chat_id, m.from_id, m.timestamp, m.txt, c.type, c.name
                   FROM msgs m JOIN chats c ON c.id = m.chat_id
                   WHERE m.chat_id > 9 AND (m.from_id = $SELF OR m.from_id > 9) AND m.hidden = 0""",
                null,
            ).use { c ->
                while (c.moveToNext()) {
                    val chatId = c.getLong(1)
                    val fromId = c.getLong(2)
                    val isOutgoing = fromId == SELF
                    val chatType = c.getInt(5)
                    val chatName = c.getString(6) ?: chatId.toString()
                    val contactId = when {
                        !isOutgoing -> fromId // message reçu : l'expéditeur
                        // Chat type 100 is treated as a group. The lookup gives null when no
                        // member above id 9 was found.
                        chatType == 100 -> groupContact[chatId] // sortant dans un groupe
                        else -> null // sortant en direct : conversation individuelle
                    }
                    val direct = contactId?.let { directKeys[it] }
                    // With no contact or an empty address, the key falls back to the chat name,
                    // for example "group:Famille", which becomes "deltachat:group:Famille".
                    val contactKey = direct?.first?.takeIf { it.isNotEmpty() } ?: "group:$chatName"
                    val displayName = direct?.second ?: chatName
                    val body = c.getString(4).orEmpty()
                    rows += MessageEntity(
                        app = "deltachat",
                        sourceId = "dc:${c.getLong(0)}",
                        captureMethod = "backup_import",
                        threadKey = "deltachat:$chatId", // identifiant stable : chat_id
                        contactKey = "deltachat:$contactKey",
                        contactName = displayName,
                        timestamp = c.getLong(3) * 1000L,
                        outgoing = isOutgoing,
                        wordCount = Text.wordCount(body),
                        charCount = body.length,
                    )
                }
            }
            return rows
        }
    }
}
