package com.beltedor.telemetrics.collect

/**
 * Every field has a default, so an empty report means nothing was collected.
 */
data class CollectReport(
    val newCalls: Int = 0,
    val newMessages: Int = 0,
    val sessions: Int = 0,
    val usageDays: Int = 0,
    /** Sources ignorées pendant la collecte. */
    val skipped: List<String> = emptyList(),
    /** Erreurs rencontrées pendant la collecte. */
    val errors: List<String> = emptyList(),
)
