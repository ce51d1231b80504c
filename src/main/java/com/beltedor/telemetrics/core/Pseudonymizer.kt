package com.beltedor.telemetrics.core

/**
 * Transforme un identifiant de contact ou de conversation en un pseudonyme stable.
 *
 * Keyed hash (SHA-256 salé). Propriétés :
 * - même identifiant → même pseudonyme tant que le sel reste inchangé ;
 * - irréversible sans le sel ;
 * - un identifiant vide donne un pseudonyme vide.
 */
class Pseudonymizer(private val salt: String) {

    /**
     * The contact/thread tag gives the same key different hashes per kind. take(16) keeps 16 hex
     * digits, i.e. 64 bits.
     */
    fun contactId(key: String): String =
        if (key.isEmpty()) "" else "c_" + Text.sha256Hex("$salt|contact|$key").take(16)

    fun threadId(key: String): String =
        if (key.isEmpty()) "" else "t_" + Text.sha256Hex("$salt|thread|$key").take(16)
}
