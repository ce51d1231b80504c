package com.beltedor.telemetrics.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/** Agrège un flux de points en buckets jour/semaine/mois dans un fuseau horaire. */
object Aggregation {

    /** Date normalisée (début du bucket) pour une date et une granularité. */
    fun bucketStart(date: LocalDate, granularity: Granularity): LocalDate = when (granularity) {
        Granularity.DAY -> date
        // Weeks start on Monday, so a Sunday falls in the bucket of the Monday six days earlier.
        Granularity.WEEK -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        Granularity.MONTH -> date.withDayOfMonth(1)
    }

    fun next(start: LocalDate, granularity: Granularity): LocalDate = when (granularity) {
        Granularity.DAY -> start.plusDays(1)
        Granularity.WEEK -> start.plusWeeks(1)
        Granularity.MONTH -> start.plusMonths(1)
    }

    /**
     * Day boundaries follow local midnight in zone, so the same instant can land on different
     * dates in different zones.
     */
    fun localDate(timeMillis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(timeMillis).atZone(zone).toLocalDate()

    /**
     * Agrège [points] en [seriesCount] séries par bucket. Parcourt les points un par un
     * et n'alloue un tableau (du nombre de séries) que pour les buckets observés.
     *
     * Les buckets sont générés de façon contiguë entre [from] et [to] si fournis (sinon
     * entre le premier et le dernier bucket observé), y compris les buckets vides.
     */
    fun aggregate(
        points: List<Point>,
        granularity: Granularity,
        zone: ZoneId,
        seriesCount: Int = 1,
        from: LocalDate? = null,
        to: LocalDate? = null,
    ): List<SeriesBucket> {
        val sums = HashMap<LocalDate, DoubleArray>()
        for (p in points) {
            // This check runs before the date filter, so a point outside from..to with a bad
            // series index still throws IllegalArgumentException.
            require(p.series in 0 until seriesCount) { "series ${p.series} hors limites" }
            val d = localDate(p.timeMillis, zone)
            // Both bounds are inclusive and compare local dates.
            if (from != null && d < from) continue
            if (to != null && d > to) continue
            val key = bucketStart(d, granularity)
            sums.getOrPut(key) { DoubleArray(seriesCount) }[p.series] += p.value
        }
        // With both bounds given, an input with no points still yields the full run of zero
        // buckets.
        if (sums.isEmpty() && (from == null || to == null)) return emptyList()

        // Bounds are snapped to bucket starts, so in MONTH mode a from on the 15th gives a first
        // bucket on the 1st.
        val first = bucketStart(from ?: sums.keys.min(), granularity)
        val last = bucketStart(to ?: sums.keys.max(), granularity)

        val result = mutableListOf<SeriesBucket>()
        var cur = first
        // If from is after to, no bucket is produced.
        while (cur <= last) {
            result.add(SeriesBucket(cur, (sums[cur] ?: DoubleArray(seriesCount)).toList()))
            cur = next(cur, granularity)
        }
        return result
    }
}
