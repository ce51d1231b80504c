package com.beltedor.telemetrics.collect

/** État des accès dont dépend la collecte, tel qu'affiché dans l'onglet Données. */
data class PermissionState(
    val callLog: Boolean,
    val sms: Boolean,
    val contacts: Boolean,
    val usageAccess: Boolean,
    val notificationListener: Boolean,
)
