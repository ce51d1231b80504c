package com.beltedor.telemetrics.ui

import com.beltedor.telemetrics.core.HistogramBin
import com.beltedor.telemetrics.core.Summary

/** Statistiques de réponse (résumé + histogramme). */
data class ReplyStats(
    val summary: Summary?,
    val histogram: List<HistogramBin>,
)
