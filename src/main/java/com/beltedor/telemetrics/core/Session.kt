package com.beltedor.telemetrics.core

/** A reconstructed app-usage interval: an app held the foreground over
 * `[startMillis, endMillis)` (epoch millis). */
data class Session(
    val packageName: String,
    val startMillis: Long,
    val endMillis: Long,
) {
    /**
     * No order check here. Sessionizer only builds sessions that end after they start.
     */
    val durationMillis: Long get() = endMillis - startMillis
}
