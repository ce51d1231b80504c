package com.beltedor.telemetrics.core

/**
 * Un message d'un fil de discussion, normalisé pour le calcul des latences de
 * réponse : [threadKey] identifie la conversation, [contactKey] la personne en face.
 */
data class ThreadMessage(
    val app: String,
    val threadKey: String,
    val contactKey: String,
    val timeMillis: Long,
    val outgoing: Boolean,
)
