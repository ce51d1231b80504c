package com.beltedor.telemetrics.core

/**
 * Statistiques agrégées pour un contact sur une période.
 *
 * @param received messages reçus de ce contact.
 * @param sent messages envoyés à ce contact.
 * @param wordsReceived mots des messages reçus.
 * @param wordsSent mots des messages envoyés.
 * @param receivedPerDay [received] / durée de la période (en jours).
 * @param receivedPerActiveDay [received] / nombre de jours où ce contact a envoyé ≥ 1 message.
 */
data class ContactStats(
    val contactKey: String,
    val label: String,
    val received: Int,
    val sent: Int,
    val wordsReceived: Long,
    val wordsSent: Long,
    val receivedPerDay: Double,
    val receivedPerActiveDay: Double,
)
