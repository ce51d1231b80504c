package com.beltedor.telemetrics.ui

/** Agrégat par application. */
data class AppTotal(
    val packageName: String,
    val label: String,
    val seconds: Long,
    val sessions: Int
)
