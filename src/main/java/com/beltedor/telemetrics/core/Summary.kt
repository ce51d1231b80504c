/*
 * Holds the count, quartiles, extremes and mean of one sample.
 */
package com.beltedor.telemetrics.core

data class Summary(
    val count: Int,
    val min: Double,
    val q1: Double,
    val median: Double,
    val q3: Double,
    val max: Double,
    val mean: Double,
)
