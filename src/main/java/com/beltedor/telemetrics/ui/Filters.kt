/*
 * Holds the dashboard filter state, defaulting to monthly buckets over 365 days, all sources, and
 * no selected app.
 */
package com.beltedor.telemetrics.ui

import com.beltedor.telemetrics.core.Granularity

data class Filters(
    val granularity: Granularity = Granularity.MONTH,
    val rangeDays: Int = 365,
    val source: MessageSource = MessageSource.ALL,
    val selectedApp: String? = null,
)
