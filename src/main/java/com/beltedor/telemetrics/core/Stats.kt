package com.beltedor.telemetrics.core

import kotlin.math.floor
import kotlin.math.min

/** Outils statistiques : quantiles, résumé descriptif, histogrammes. */
object Stats {

    /** Bornes des tranches de latence de réponse, en secondes. */
    val REPLY_TIME_EDGES_SECONDS = listOf(
        0.0, 60.0, 300.0, 900.0, 3_600.0, 10_800.0, 43_200.0, 86_400.0, 259_200.0,
    )

    /** Quantile avec interpolation linéaire sur une liste triée ; [p] en 0..1. */
    fun quantile(sorted: List<Double>, p: Double): Double {
        require(sorted.isNotEmpty()) { "liste vide" }
        require(p in 0.0..1.0)
        if (sorted.size == 1) return sorted[0]
        // Fractional rank into the sorted list: with 4 values and p = 0.5, h = 1.5, giving the
        // midpoint of sorted[1] and sorted[2].
        val h = (sorted.size - 1) * p
        val lo = floor(h).toInt()
        // Clamped so that p = 1 stays on the last index.
        val hi = min(lo + 1, sorted.size - 1)
        return sorted[lo] + (h - lo) * (sorted[hi] - sorted[lo])
    }

    /** Résumé descriptif, ou null si [values] est vide. */
    fun summary(values: List<Double>): Summary? {
        if (values.isEmpty()) return null
        val s = values.sorted()
        return Summary(
            count = s.size,
            min = s.first(),
            q1 = quantile(s, 0.25),
            median = quantile(s, 0.5),
            q3 = quantile(s, 0.75),
            max = s.last(),
            mean = s.average(),
        )
    }

    /**
     * Répartit [values] dans des tranches dont les bornes inférieures sont [edges].
     * Une valeur tombe dans la dernière tranche dont la borne est ≤ la valeur.
     */
    fun histogram(values: List<Double>, edges: List<Double>): List<HistogramBin> {
        require(edges.isNotEmpty())
        val counts = IntArray(edges.size)
        for (v in values) {
            // Assumes ascending edges. Values below the first edge fall in no bin and are dropped.
            // The last bin has no upper bound.
            val idx = edges.indexOfLast { v >= it }
            if (idx >= 0) counts[idx]++
        }
        return edges.indices.map { i ->
            HistogramBin(edges[i], edges.getOrNull(i + 1), counts[i])
        }
    }
}
