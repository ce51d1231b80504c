package com.beltedor.telemetrics.core

/**
 * Une classe d'un histogramme.
 *
 * Une borne `upper` à `null` désigne la classe ouverte vers la droite.
 */
data class HistogramBin(
    val lower: Double,
    val upper: Double?,
    val count: Int,
)
