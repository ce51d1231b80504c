package com.beltedor.telemetrics.core

import kotlin.math.max

/**
 * Calcule les statistiques par contact et les classements « top ».
 *
 * @param periodDays durée de la période en jours (pour [ContactStats.receivedPerDay]).
 * @param dayOf convertit un timestamp (ms) en index de jour (largeur du jour au choix),
 *   utilisé pour compter les jours actifs.
 */
object ContactRanking {

    fun compute(
        messages: List<RankedMessage>,
        periodDays: Long,
        dayOf: (Long) -> Long,
    ): List<ContactStats> {
        // A periodDays of zero or below counts as one day, which avoids dividing by zero.
        val days = max(1L, periodDays)
        return messages.groupBy { it.contactKey }.map { (key, ms) ->
            val received = ms.filter { !it.outgoing }
            val sent = ms.filter { it.outgoing }
            // Only received messages count toward active days. For example, 10 received over a
            // 30-day period on 4 distinct days gives about 0.33 per day and 2.5 per active day.
            val activeDays = received.map { dayOf(it.timeMillis) }.toSet().size
            // The label is taken from the contact's last message in input order.
            ContactStats(
                contactKey = key,
                label = ms.last().contactLabel,
                received = received.size,
                sent = sent.size,
                wordsReceived = received.sumOf { it.words.toLong() },
                wordsSent = sent.sumOf { it.words.toLong() },
                receivedPerDay = received.size.toDouble() / days,
                receivedPerActiveDay = if (activeDays == 0) 0.0 else received.size.toDouble() / activeDays,
            )
        }
    }

    /** Top contacts par nombre de messages **reçus** (celui qui m'écrit le plus). */
    fun topByReceived(stats: List<ContactStats>, n: Int = Int.MAX_VALUE): List<ContactStats> =
        stats.filter { it.received > 0 }.sortedByDescending { it.received }.take(n)

    /** Top contacts par nombre de mots **reçus**. */
    fun topByWordsReceived(stats: List<ContactStats>, n: Int = Int.MAX_VALUE): List<ContactStats> =
        stats.filter { it.wordsReceived > 0 }.sortedByDescending { it.wordsReceived }.take(n)

    /** Top contacts auxquels **j'écris** le plus (celui à qui j'envoie le plus). */
    fun topRecipients(stats: List<ContactStats>, n: Int = Int.MAX_VALUE): List<ContactStats> =
        stats.filter { it.sent > 0 }.sortedByDescending { it.sent }.take(n)
}
