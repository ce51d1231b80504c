/*
 * Describes the exported data set as a set of CsvDataset values, each giving a file name, a
 * description and an ordered list of CsvColumn entries, and turns them into README text. Kotlin
 * sets up these object properties in the order they are declared. So contactCols must stay above
 * CALLS and MESSAGES, and ALL must stay below the five data sets, or those lists would read
 * properties that are still null. The readme function reads only VERSION and ALL, so the README
 * always reflects the current column lists.
 */
package com.beltedor.telemetrics.core

/**
 * Description du jeu de données exporté : schémas des fichiers CSV et contenu du README.
 */
object CsvSchema {

    /**
     * Written into the README header as schema_version, so a change here shows up in every
     * export's README.
     */
    const val VERSION = "1.0"

    /** Colonnes « contact » communes. */
    private val contactCols = listOf(
        c("contact_id", "string", "Identifiant pseudonyme stable du contact (c_ + SHA-256 salé, tronqué)."),
        c("contact_name", "string", "Nom du contact (vide si pseudonymisation activée ou inconnu)."),
        c("contact_address", "string", "Numéro / adresse normalisé(e) (vide si pseudonymisation activée)."),
    )

    /**
     * The columns come out in this order: the call fields, then the three contact columns from
     * contactCols, then source.
     */
    val CALLS = CsvDataset(
        fileName = "calls.csv",
        description = "Appels téléphoniques issus du journal d'appels Android.",
        columns = listOf(
            c("call_id", "string", "Identifiant de l'appel dans cet export."),
            c("started_at", "datetime", "Début de l'appel, ISO 8601 avec décalage horaire."),
            c("ended_at", "datetime", "Fin de l'appel (started_at + duration_s)."),
            c("duration_s", "integer", "Durée de conversation en secondes (0 pour un appel manqué)."),
            c("direction", "enum", "incoming | outgoing | missed | rejected | blocked | voicemail | unknown"),
        ) + contactCols + listOf(
            c("source", "enum", "android_call_log"),
        ),
    )

    /**
     * List concatenation puts the three contact columns between thread_id and direction.
     */
    val MESSAGES = CsvDataset(
        fileName = "messages.csv",
        description = "Messages (SMS, MMS, imports de messageries, notifications). Aucun contenu textuel.",
        columns = listOf(
            c("message_id", "string", "Identifiant du message dans cet export."),
            c("app", "enum", "sms | mms | whatsapp | deltachat | signal | conversations"),
            c(
                "capture_method",
                "enum",
                "android_provider | chat_export | backup_import | notification | silence_export (SMS/MMS importés d'un export XML Silence ou SMS Backup & Restore, app = sms ou mms)",
            ),
            c("thread_id", "string", "Identifiant pseudonyme de la conversation (t_ + SHA-256 salé)."),
        ) + contactCols + listOf(
            c("direction", "enum", "incoming | outgoing"),
            c("sent_at", "datetime", "Horodatage du message, ISO 8601 avec décalage horaire."),
            c("word_count", "integer", "Nombre de mots (jetons contenant une lettre ou un chiffre)."),
            c("char_count", "integer", "Nombre de caractères."),
        ),
    )

    /**
     * This data set has no contact columns. It is keyed by date and package_name.
     */
    val APP_USAGE_DAILY = CsvDataset(
        fileName = "app_usage_daily.csv",
        description = "Temps passé au premier plan par application et par jour.",
        columns = listOf(
            c("date", "date", "Jour local, AAAA-MM-JJ."),
            c("utc_offset", "string", "Décalage horaire du jour à midi, ex. +01:00."),
            c("package_name", "string", "Identifiant Android de l'application."),
            c("app_label", "string", "Nom affiché de l'application (si connu)."),
            c("foreground_s", "integer", "Temps au premier plan en secondes."),
            c("session_count", "integer", "Nombre de sessions commencées ce jour (vide si inconnu)."),
            c(
                "method",
                "enum",
                "usage_events (sessions reconstituées) | usage_stats_daily (totaux journaliers du système, historique ancien)",
            ),
        ),
    )

    /**
     * This data set has no contact columns.
     */
    val APP_SESSIONS = CsvDataset(
        fileName = "app_sessions.csv",
        description = "Sessions d'utilisation détaillées reconstituées depuis les événements d'utilisation.",
        columns = listOf(
            c("session_id", "string", "Identifiant de la session dans cet export."),
            c("package_name", "string", "Identifiant Android de l'application."),
            c("app_label", "string", "Nom affiché de l'application (si connu)."),
            c("started_at", "datetime", "Passage au premier plan, ISO 8601."),
            c("ended_at", "datetime", "Passage en arrière-plan, ISO 8601."),
            c("duration_s", "integer", "Durée en secondes."),
        ),
    )

    /**
     * Declares its own contact_id rather than using contactCols, so it has no contact_name or
     * contact_address columns.
     */
    val REPLY_TIMES = CsvDataset(
        fileName = "reply_times.csv",
        description = "Temps de réponse calculés dans chaque conversation.",
        columns = listOf(
            c("app", "enum", "Application de messagerie (voir messages.csv)."),
            c("thread_id", "string", "Identifiant pseudonyme de la conversation."),
            c("contact_id", "string", "Identifiant pseudonyme du contact."),
            c("responder", "enum", "me (je réponds) | contact (le contact me répond)"),
            c("prompt_at", "datetime", "Premier message resté sans réponse, ISO 8601."),
            c("reply_at", "datetime", "Première réponse, ISO 8601."),
            c("reply_time_s", "integer", "Temps de réponse en secondes."),
        ),
    )

    /**
     * Sets the order of the data set sections in the README. A data set left out of this list is
     * not described in the README.
     */
    val ALL: List<CsvDataset> = listOf(CALLS, MESSAGES, APP_USAGE_DAILY, APP_SESSIONS, REPLY_TIMES)

    /**
     * Short helper that keeps the column tables compact. The type text is free-form and nothing
     * checks it.
     */
    private fun c(name: String, type: String, description: String) =
        CsvColumn(name, type, description)

    /** Texte du README de l'export. */
    fun readme(generatedAt: String, pseudonymized: Boolean, maxReplyGapHours: Long): String = buildString {
        // The header lines are plain key: value pairs, one per line.
        appendLine("Telemetrics - export du jeu de données")
        appendLine("schema_version: $VERSION")
        appendLine("generated_at: $generatedAt")
        appendLine("pseudonymized: $pseudonymized")
        appendLine()
        appendLine("Toutes les données ont été collectées et calculées localement sur le téléphone.")
        appendLine("L'application n'a pas la permission Internet : aucune donnée ne quitte l'appareil")
        appendLine("autrement que par cet export, vers le dossier que vous avez choisi.")
        appendLine()
        appendLine("Conventions communes")
        // The quoting and line ending rules stated here match what CsvWriter does, so a change to
        // one should be made in the other.
        appendLine("- Encodage UTF-8 sans BOM, séparateur virgule, fins de ligne CRLF, guillemets selon la RFC 4180.")
        appendLine("- Première ligne : noms de colonnes en snake_case.")
        // Matches CsvFormats.timestamp, which writes the offset and drops fractions of a second.
        // In the same way, the _s rule below matches CsvFormats.seconds, which truncates, so 1999
        // ms becomes 1 s.
        appendLine("- Horodatages ISO 8601 avec décalage horaire (ex. 2026-11-16T14:05:00+01:00).")
        appendLine("- Durées en secondes entières (suffixe _s).")
        appendLine("- Valeur absente : champ vide.")
        appendLine("- contact_id / thread_id : SHA-256 salé avec un sel propre à l'installation ;")
        appendLine("  stables d'un export à l'autre sur le même téléphone, non réversibles.")
        appendLine("- Temps de réponse : écart entre le premier message d'une série resté sans réponse")
        appendLine("  et la première réponse en sens inverse, dans la même conversation ;")
        // The value is inserted as it is; for example, 48 produces "écarts supérieurs à 48 h
        // ignorés."
        appendLine("  écarts supérieurs à $maxReplyGapHours h ignorés.")
        appendLine()
        // One section per data set in ALL: the file name, an indented description, then one line
        // per column.
        for (dataset in ALL) {
            appendLine(dataset.fileName)
            appendLine("  ${dataset.description}")
            for (column in dataset.columns) {
                // For example, this produces "  - call_id (string) : Identifiant de l'appel dans
                // cet export."
                appendLine("  - ${column.name} (${column.type}) : ${column.description}")
            }
            // A blank line follows each section, including the last one, so the README text ends
            // with an empty line.
            appendLine()
        }
    }
}
