package com.beltedor.telemetrics.core

import java.security.MessageDigest

object Text {
    private val WHITESPACE = Regex("\\s+")

    /** Nombre de mots : mots composés d'au moins un caractère alphanumérique. */
    fun wordCount(text: String?): Int {
        if (text.isNullOrBlank()) return 0
        // Tokens made only of punctuation, such as "—", are not counted.
        return text.trim().split(WHITESPACE).count { w -> w.any { it.isLetterOrDigit() } }
    }

    /**
     * Normalise une adresse pour servir de clé de contact : adresses e-mail en
     * minuscules, numéros de téléphone réduits aux chiffres et au « + ».
     */
    fun normalizeAddress(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val s = raw.trim()
        if ('@' in s) return s.lowercase()
        val compact = s.filter { it.isDigit() || it == '+' }
        // With no digits or '+', the text is kept as a lowercase key.
        if (compact.isEmpty()) return s.lowercase()
        // Préfixe international « 00 » remplacé par « + ».
        return if (compact.startsWith("00")) "+" + compact.substring(2) else compact
    }

    /** Hex SHA-256 minuscule d'une chaîne UTF-8. */
    fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
