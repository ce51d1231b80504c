package com.beltedor.telemetrics.importers

import android.content.Context
import android.net.Uri
import com.beltedor.telemetrics.core.Text
import com.beltedor.telemetrics.core.WhatsAppParser
import com.beltedor.telemetrics.data.MessageEntity
import com.beltedor.telemetrics.data.TelemetricsDatabase
import java.io.BufferedInputStream
import java.time.ZoneId
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Réception d'une conversation WhatsApp exportée (texte ou zip). Seuls les
 * comptages des messages sont conservés.
 */
object WhatsAppImporter {

    /** Préfixes retirés du nom du fichier exporté. */
    private val NAME_PREFIXES = listOf(
        "Discussion WhatsApp avec ", // fr
        "WhatsApp Chat with ",       // en
        "WhatsApp Chat - ",          // variante en
        "Chat WhatsApp con ",        // it
    )

    /** `WhatsApp Chat with X.zip` → `X`. Repli : le nom d’app. */
    fun chatNameFromFile(fileName: String?): String {
        // The last dot and everything after it is dropped, so "WhatsApp Chat with Alice.zip"
        // becomes "WhatsApp Chat with Alice". A name with no dot is kept whole.
        var name = (fileName ?: "WhatsApp").substringBeforeLast('.')
        for (prefix in NAME_PREFIXES) {
            if (name.startsWith(prefix)) name = name.removePrefix(prefix)
        }
        // If stripping a prefix leaves nothing, the app name is used so the chat key is never
        // empty.
        return name.ifBlank { "WhatsApp" }
    }

    /**
     * Lit l’export : un zip est accepté tel quel, et son premier `.txt` est lu ;
     * sinon le fichier est lu comme texte UTF-8.
     */
    fun read(context: Context, uri: Uri): PendingWhatsApp {
        val name = displayName(context, uri)
        val text = context.contentResolver.openInputStream(uri)?.use { raw ->
            val inputStream = BufferedInputStream(raw)
            // Mark then reset, so both the zip reader and the text branch start again from byte 0.
            inputStream.mark(4)
            val head = ByteArray(2)
            inputStream.read(head)
            inputStream.reset()
            // "PK" is the zip signature. The head array starts as zeros, so an empty file falls
            // through to text.
            val isZip = head[0].toInt() == 0x50 && head[1].toInt() == 0x4B // "PK"
            if (isZip) {
                ZipInputStream(inputStream).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory && entry.name.endsWith(".txt", ignoreCase = true)) {
                            // Stops at the first .txt entry, leaving the stream on it so readBytes
                            // reads only that entry.
                            break
                        }
                        entry = zip.nextEntry
                    }
                    entry?.let { String(zip.readBytes(), Charsets.UTF_8) }
                        ?: throw ImportException("aucun fichier .txt dans l'archive")
                }
            } else {
                String(inputStream.readBytes(), Charsets.UTF_8)
            }
        } ?: throw ImportException("fichier illisible")

        // Sur un téléphone réglé sur les États-Unis, les dates sont lues mois en premier.
        val locale = Locale.getDefault()
        // Other locales pass no hint.
        val hint = if (locale.country.equals("US", ignoreCase = true)) {
            WhatsAppParser.DateOrder.MDY
        } else {
            null
        }
        val result = WhatsAppParser.parse(text, hint)
        // A file with no recognised messages fails loudly rather than saving zero rows.
        if (result.messages.isEmpty()) throw ImportException("aucun message reconnu dans ce fichier")
        return PendingWhatsApp(chatNameFromFile(name), result)
    }

    /**
     * Comptages → entités. Entrantes sous le nom de l’expéditeur ; sortantes
     * sous l’interlocuteur unique, ou sous le groupe s’il y en a plusieurs.
     */
    fun toEntities(pending: PendingWhatsApp, selfName: String, zone: ZoneId): List<MessageEntity> {
        val chatName = pending.chatName
        val contacts = pending.result.senders.filter { it != selfName }
        // For senders ["Alice", "Me"] with selfName "Me", the contact is "Alice". With zero or
        // several others it becomes "group:<chat>".
        val contact = contacts.singleOrNull() ?: "group:$chatName" // 1-1 → la personne, sinon groupe
        val seen = HashMap<String, Int>()
        return pending.result.messages.map { message ->
            val mine = message.sender == selfName
            // Le compteur discrimine les messages strictement identiques d’un
            // même groupe/minute (« ok » deux fois) au lieu de les fusionner.
            val base = "$chatName|${message.time}|${message.sender}|${message.text.hashCode()}"
            // This yields 1 for the first copy and 2 for an identical second one, so each id is
            // distinct but stable when the same export is imported again.
            val occurrence = seen.merge(base, 1) { a, b -> a + b }!!
            // Outgoing messages are attributed to the contact or group, not to self.
            val counterpart = if (mine) contact else message.sender
            MessageEntity(
                app = "whatsapp",
                sourceId = "wa:" + Text.sha256Hex("$base|$occurrence").take(24),
                captureMethod = "chat_export",
                threadKey = "whatsapp:$chatName",
                contactKey = "whatsapp:$counterpart",
                contactName = counterpart.removePrefix("group:"),
                timestamp = pending.result.timeMillis(message, zone),
                outgoing = mine,
                wordCount = message.wordCount,
                charCount = if (WhatsAppParser.isPlaceholder(message.text)) 0 else message.text.length,
            )
        }
    }

    /** Enregistre les comptages ; renvoie le nombre de lignes réellement insérées. */
    suspend fun save(context: Context, pending: PendingWhatsApp, selfName: String): Int {
        // Message times are placed in the device zone at save time.
        val zone = ZoneId.systemDefault()
        val entities = toEntities(pending, selfName, zone)
        val dao = TelemetricsDatabase.get(context).dao()
        // Rows the DAO reports as -1 are not counted as inserted.
        return dao.insertMessages(entities).count { it != -1L }
    }
}
