/*
 * Reads an SMS-backup-style XML file from a Uri and stores its messages as rows tagged with the
 * Silence-export capture method. Parsed items are first checked against keys already stored from
 * the phone's own SMS provider. The remaining items get a stable identifier from their content and
 * occurrence rank, then are inserted in batches. The returned report combines both kinds of
 * rejection as duplicates.
 */
package com.beltedor.telemetrics.importers

import android.content.Context
import android.net.Uri
import com.beltedor.telemetrics.collect.ContactResolver
import com.beltedor.telemetrics.core.SmsBackupXmlParser
import com.beltedor.telemetrics.core.Text
import com.beltedor.telemetrics.data.MessageEntity
import com.beltedor.telemetrics.data.MessageKeySet
import com.beltedor.telemetrics.data.SILENCE_EXPORT
import com.beltedor.telemetrics.data.TelemetricsDatabase
import java.io.InputStreamReader

/**
 * Importe un export XML Silence (ou tout XML de type « SMS Backup & Restore »).
 *
 * Le dédoublonnage retire du fichier tout ce qui est déjà connu comme venant du téléphone.
 */
object SilenceImporter {

    /**
     * imported counts rows the database accepted, duplicates adds phone matches to refused
     * inserts, and skipped is taken directly from the parser.
     */
    data class Report(val imported: Int, val duplicates: Int, val skipped: Int)

    suspend fun import(context: Context, uri: Uri): Report {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw ImportException("fichier illisible")

        /**
         * The use block closes the reader, and with it the stream, once parsing ends or throws.
         */
        val parsed = InputStreamReader(input, Charsets.UTF_8).use {
            SmsBackupXmlParser.parse(it)
        }
        if (parsed.items.isEmpty()) {
            throw ImportException(
                "aucun SMS reconnu : est-ce bien un export XML de Silence ou de SMS Backup & Restore ?",
            )
        }

        val dao = TelemetricsDatabase.get(context).dao()
        /**
         * Only rows recorded under the android_provider source are loaded, and items are matched
         * against them by contact key, timestamp and direction.
         */
        val fromPhone = MessageKeySet(dao.smsKeys("android_provider"))
        val resolver = ContactResolver(context)

        // Deux messages identiques se distinguent par leur rang d'occurrence.
        val occurrences = HashMap<String, Int>()
        var duplicates = 0

        val entities = buildList {
            for (item in parsed.items) {
                val contactKey = resolver.key(item.address)

                // Déjà dans l'historique du téléphone : on ne ré-importe pas.
                if (fromPhone.contains(contactKey, item.dateMillis, item.outgoing)) {
                    duplicates++
                    continue
                }

                val occKey = "$contactKey|${item.dateMillis}|${item.outgoing}|${item.mms}|${item.charCount}"
                // merge returns the updated count, so the first identical item gets 1 and the
                // second gets 2; the result is never null here.
                val occurrence = occurrences.merge(occKey, 1, Int::plus)!!
                // The same file imported twice yields the same fingerprints, so each item gets the
                // same sourceId again.
                val fingerprint = Text.sha256Hex("$occKey|$occurrence")
                add(
                    MessageEntity(
                        app = if (item.mms) "mms" else "sms",
                        sourceId = "silence:" + fingerprint.take(24),
                        captureMethod = SILENCE_EXPORT,
                        threadKey = "sms:addr:$contactKey",
                        contactKey = contactKey,
                        contactName = resolver.name(item.address),
                        timestamp = item.dateMillis,
                        outgoing = item.outgoing,
                        wordCount = item.wordCount,
                        charCount = item.charCount,
                    ),
                )
            }
        }

        // Les lignes refusées par insertMessages (-1) comptent comme doublons.
        var added = 0
        /**
         * For example, 4500 entities become batches of 2000, 2000 and 500.
         */
        for (batch in entities.chunked(2000)) {
            val inserted = dao.insertMessages(batch)
            added += inserted.count { it != -1L }
        }

        /**
         * For example, 10 phone matches, 100 entities and 95 accepted rows give imported 95 and
         * duplicates 15.
         */
        return Report(imported = added, duplicates = entities.size - added + duplicates, skipped = parsed.skipped)
    }
}
