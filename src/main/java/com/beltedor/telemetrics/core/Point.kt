package com.beltedor.telemetrics.core

/** Un point d'une série temporelle : un horodatage et une valeur. */
data class Point(
    /** Horodatage (epoch millis). */
    val timeMillis: Long,
    /** Index de la série concernée. */
    val series: Int,
    val value: Double,
)
