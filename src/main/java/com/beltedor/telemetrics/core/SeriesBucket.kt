package com.beltedor.telemetrics.core

import java.time.LocalDate

/** One time bucket of a stacked interaction series: `total` is the sum of `values`. */
data class SeriesBucket(val start: LocalDate, val values: List<Double>) {
    /**
     * Recomputed on every access; an empty values list gives 0.0.
     */
    val total: Double get() = values.sum()
}
