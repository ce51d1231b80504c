package com.beltedor.telemetrics.core

/**
 * Sérialiseur CSV conforme à la RFC 4180 : champs séparés par une virgule, fins de ligne CRLF,
 * guillemets doublés, et champ entre guillemets dès qu'il contient une virgule, un guillemet,
 * un saut de ligne, ou commence ou finit par une espace. Une valeur `null` s'écrit comme un
 * champ vide.
 */
class CsvWriter(private val out: Appendable) {

    fun writeRow(values: List<Any?>) {
        var first = true
        for (value in values) {
            // A comma goes before every value except the first. An empty list writes only CRLF.
            if (!first) out.append(',')
            first = false
            out.append(escape(value?.toString()))
        }
        out.append("\r\n")
    }

    fun writeRow(vararg values: Any?) = writeRow(values.toList())

    companion object {
        fun escape(value: String?): String {
            // null and "" both become an empty field, so the output cannot tell them apart.
            if (value.isNullOrEmpty()) return ""
            val mustQuote = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' } ||
                value.first() == ' ' || value.last() == ' '
            return if (!mustQuote) value else "\"" + value.replace("\"", "\"\"") + "\""
        }
    }
}
