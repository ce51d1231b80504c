/*
 * Turns second counts into readable duration labels and dates into bucket or medium-style labels.
 * Fractional minute, hour and second values are rounded to whole seconds and passed to duration,
 * and bars pairs each series bucket's start label with its values.
 */
package com.beltedor.telemetrics.ui

import com.beltedor.telemetrics.core.Granularity
import com.beltedor.telemetrics.core.SeriesBucket
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.IsoFields
import java.util.Locale
import kotlin.math.roundToLong

/** Conversion secondes -> libellé horaire et formatage des dates. */
object Format {
    /**
     * Negative input is clamped to zero, and only the two largest units are shown: 90061 s gives
     * 25 h, hence "1 j 1 h", while 3720 s gives "1 h 02 min".
     */
    fun duration(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        return when {
            h >= 24 -> "${h / 24} j ${h % 24} h"
            h > 0 -> "$h h ${m.toString().padStart(2, '0')} min"
            m > 0 -> "$m min"
            else -> "$s s"
        }
    }
    fun durationD(seconds: Double): String = duration(seconds.roundToLong())
    fun minutes(v: Double): String = duration((v * 60).roundToLong())
    fun hours(v: Double): String = duration((v * 3600).roundToLong())
    /**
     * Whole values print without decimals, so 3.0 gives "3", while 2.5 goes through %.1f and gives
     * "2.5".
     */
    fun count(v: Double): String = if (v == v.roundToLong().toDouble()) "${v.roundToLong()}" else "%.1f".format(v)
    fun decimal(v: Double): String = "%.2f".format(v)

    fun bucketLabel(date: LocalDate, g: Granularity, locale: Locale = Locale.getDefault()): String = when (g) {
        Granularity.DAY -> date.format(DateTimeFormatter.ofPattern("d MMM", locale))
        // Uses the ISO week number plus a two-digit week-based year, so 31 Dec 2024, in week 1 of
        // 2025, gives "S1 25".
        Granularity.WEEK -> "S" + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + " " + "%02d".format(locale, date.get(IsoFields.WEEK_BASED_YEAR) % 100)
        Granularity.MONTH -> date.format(DateTimeFormatter.ofPattern("MMM yy", locale))
    }

    fun date(date: LocalDate): String = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

    fun bars(buckets: List<SeriesBucket>, g: Granularity): List<Bar> =
        buckets.map { Bar(bucketLabel(it.start, g), it.values) }
}
