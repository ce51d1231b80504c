package com.beltedor.telemetrics.ui

import com.beltedor.telemetrics.data.ExportFrequency

/** Réglages affichés dans l'onglet Données, relus depuis Settings à chaque rafraîchissement. */
data class SettingsState(
    val pseudonymize: Boolean,
    val periodicCollect: Boolean,
    val exportTreeUri: String?,
    val exportFrequency: ExportFrequency,
    val lastCollectAt: Long,
    val lastExportStatus: String?,
)
