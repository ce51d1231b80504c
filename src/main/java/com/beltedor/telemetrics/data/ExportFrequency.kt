package com.beltedor.telemetrics.data

/**
 * Cadence of automatic export, in days. OFF disables auto-export.
 */
enum class ExportFrequency(val days: Long) {
    /**
     * MONTHLY is a fixed 30 days, not a calendar month.
     */
    OFF(0), DAILY(1), WEEKLY(7), MONTHLY(30),
}
