package com.beltedor.telemetrics.core

import java.time.LocalDate

/**
 * Temps passé au premier plan pour une application, agrégé par jour.
 *
 * @param date jour local
 * @param packageName identifiant de l'application (ex. com.whatsapp)
 * @param foregroundMillis temps cumulé au premier plan, en millisecondes
 * @param sessions nombre de sessions (passages au premier plan)
 */
data class DailyUsage(
    val date: LocalDate,
    val packageName: String,
    val foregroundMillis: Long,
    val sessions: Int,
)
