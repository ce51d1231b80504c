/*
 * Exports the stored telemetry as five CSV files plus a README_SCHEMA.txt, writing either into a
 * folder picked through the Storage Access Framework or into any streams the caller supplies.
 * exportToTree resolves the folder and hands export a factory that opens one stream per file name.
 * export reads calls, messages, daily usage and sessions from the DAO and writes one CSV for each.
 * It then derives reply times from the messages and writes the README last, counting data rows
 * along the way.
 */
package com.beltedor.telemetrics.export

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.beltedor.telemetrics.core.CsvFormats
import com.beltedor.telemetrics.core.CsvSchema
import com.beltedor.telemetrics.core.CsvWriter
import com.beltedor.telemetrics.core.Pseudonymizer
import com.beltedor.telemetrics.core.ReplyTimes
import com.beltedor.telemetrics.core.ThreadMessage
import com.beltedor.telemetrics.data.Settings
import com.beltedor.telemetrics.data.TelemetricsDatabase
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.time.LocalDate
import java.time.ZoneId
import kotlin.text.Charsets

/**
 * Exporte les 5 CSV + README_SCHEMA.txt via le Storage Access Framework
 * (SAF) : dans un dossier choisi par l'utilisateur OU vers un flux fourni.
 */
class CsvExporter(private val context: Context) {

    /**
     * files lists names in write order, README last; rows counts data rows across all five CSVs,
     * excluding headers and the README.
     */
    data class Result(val files: List<String>, val rows: Int)

    /** Exporte dans un dossier SAF désigné par son URI d'arborescence. */
    suspend fun exportToTree(treeUri: Uri): Result {
        /**
         * A null DocumentFile or a read-only folder aborts with IllegalStateException before any
         * file is opened.
         */
        val dir = DocumentFile.fromTreeUri(context, treeUri) ?: error("dossier inaccessible")
        check(dir.canWrite()) { "dossier non accessible en écriture" }
        return export { name, mime ->
            var doc = dir.findFile(name)
            // An existing file with the same name is reused, so only missing files are created.
            if (doc == null) doc = dir.createFile(mime, name) ?: error("impossible de créer $name")
            // Mode "wt" truncates, so a shorter re-export leaves no trailing bytes from an earlier
            // one.
            context.contentResolver.openOutputStream(doc.uri, "wt") ?: error("impossible d'écrire $name")
        }
    }

    /**
     * @param open fabrique un OutputStream pour un nom de fichier et un type MIME.
     */
    suspend fun export(open: (fileName: String, mime: String) -> OutputStream): Result {
        val dao = TelemetricsDatabase.get(context).dao()
        val settings = Settings(context)
        val zone = ZoneId.systemDefault()
        val pseudonymize = settings.pseudonymize
        // Contact and thread ids are always pseudonymised; the pseudonymize flag only blanks the
        // name and address columns.
        val pseudo = Pseudonymizer(settings.getSalt())
        var rows = 0
        val files = mutableListOf<String>()

        // use closes the writer, then the stream; a name joins files only after its block and
        // close succeed, so an exception stops the export with earlier files already written.
        fun write(name: String, mime: String, block: CsvWriter.() -> Unit) {
            open(name, mime).use { out ->
                BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8)).use { w ->
                    CsvWriter(w).block()
                }
            }
            files += name
        }

        val calls = dao.allCalls()
        // The end timestamp is start plus duration: 90 s adds 90 000 ms, and 1000L keeps the
        // product in Long.
        write(CsvSchema.CALLS.fileName, MIME_CSV) {
            writeRow(CsvSchema.CALLS.header)
            for (c in calls) {
                writeRow(
                    "call_${c.id}", CsvFormats.timestamp(c.startedAt, zone),
                    CsvFormats.timestamp(c.startedAt + c.durationSec * 1000L, zone),
                    c.durationSec, c.direction,
                    pseudo.contactId(c.address),
                    if (pseudonymize) null else c.contactName,
                    if (pseudonymize) null else c.address,
                    "android_call_log"
                )
                rows++
            }
        }

        // This list is reused below to compute reply times.
        val messages = dao.allMessages()
        write(CsvSchema.MESSAGES.fileName, MIME_CSV) {
            writeRow(CsvSchema.MESSAGES.header)
            for (m in messages) {
                writeRow(
                    "msg_${m.id}", m.app, m.captureMethod,
                    pseudo.threadId(m.threadKey), pseudo.contactId(m.contactKey),
                    if (pseudonymize) null else m.contactName,
                    if (pseudonymize) null else addressOf(m.app, m.contactKey),
                    if (m.outgoing) "outgoing" else "incoming",
                    CsvFormats.timestamp(m.timestamp, zone), m.wordCount, m.charCount
                )
                rows++
            }
        }

        val daily = dao.allDaily()
        write(CsvSchema.APP_USAGE_DAILY.fileName, MIME_CSV) {
            writeRow(CsvSchema.APP_USAGE_DAILY.header)
            for (d in daily) {
                // The offset is the zone's offset at noon local time on that day; an unparsable
                // day yields an empty column.
                var offset = runCatching {
                    LocalDate.parse(d.day).atTime(12, 0).atZone(zone).offset.id
                }.getOrDefault("")
                // A UTC zone reports "Z", which is rewritten so the column always holds a signed
                // offset.
                if (offset == "Z") offset = "+00:00"
                writeRow(
                    d.day, offset, d.packageName, d.appLabel,
                    d.foregroundSec, d.sessionCount, d.method
                )
                rows++
            }
        }

        val sessions = dao.allSessions()
        write(CsvSchema.APP_SESSIONS.fileName, MIME_CSV) {
            writeRow(CsvSchema.APP_SESSIONS.header)
            // Session ids are 1-based positions in the list returned by the DAO, not stored keys.
            sessions.forEachIndexed { i, s ->
                writeRow(
                    "session_${i + 1}", s.packageName, s.appLabel,
                    CsvFormats.timestamp(s.startAt, zone), CsvFormats.timestamp(s.endAt, zone),
                    CsvFormats.seconds(s.endAt - s.startAt)
                )
                rows++
            }
        }

        // MMS is folded into SMS so that both belong to one conversation when replies are paired.
        val threadMsgs = messages.map {
            ThreadMessage(channelOf(it.app), it.threadKey, it.contactKey, it.timestamp, it.outgoing)
        }
        // Hours become milliseconds, e.g. 12 h → 43 200 000 ms.
        val replies = ReplyTimes.compute(threadMsgs, settings.maxReplyGapHours * 3_600_000L)
        write(CsvSchema.REPLY_TIMES.fileName, MIME_CSV) {
            writeRow(CsvSchema.REPLY_TIMES.header)
            for (r in replies) {
                writeRow(
                    r.app, pseudo.threadId(r.threadKey), pseudo.contactId(r.contactKey),
                    if (r.byMe) "me" else "contact",
                    CsvFormats.timestamp(r.promptAt, zone), CsvFormats.timestamp(r.replyAt, zone),
                    r.seconds
                )
                rows++
            }
        }

        // README_SCHEMA.txt
        open("README_SCHEMA.txt", "text/plain").use { out ->
            out.write(
                CsvSchema.readme(
                    CsvFormats.timestamp(System.currentTimeMillis(), zone),
                    pseudonymize, settings.maxReplyGapHours
                ).toByteArray(Charsets.UTF_8)
            )
        }
        // The README is written as raw UTF-8 bytes, without CsvWriter, and is not counted in rows.
        files += "README_SCHEMA.txt"

        return Result(files, rows)
    }

    private companion object {
        const val MIME_CSV = "text/csv"
    }
}

/** Canal affiché (confondu SMS/MMS) et adresse associée au correspondant, si c'en a une. */
fun channelOf(app: String): String = if (app == "mms") "sms" else app

/**
 * For SMS/MMS an empty key gives null; "deltachat:x@y" gives "x@y", while keys without '@' or
 * starting with "group:" give null, as does any other app.
 */
fun addressOf(app: String, contactKey: String): String? = when (app) {
    "sms", "mms" -> contactKey.ifEmpty { null }
    "deltachat" -> contactKey.removePrefix("deltachat:").takeIf { it.contains('@') && !it.startsWith("group:") }
    else -> null
}
