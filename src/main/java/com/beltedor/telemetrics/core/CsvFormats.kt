package com.beltedor.telemetrics.core

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Conventions d'écriture communes à tous les fichiers CSV. */
object CsvFormats {

    /**
     * ISO_OFFSET_DATE_TIME prints a fraction only when nanoseconds are non-zero, so truncating to
     * seconds always yields values like 14:05:00+01:00.
     */
    private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    /** Horodatage ISO 8601 avec offset, sans fraction de seconde. */
    fun timestamp(millis: Long, zone: ZoneId): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), zone)
            .truncatedTo(ChronoUnit.SECONDS)
            .format(ISO)

    /** Conversion en secondes entières (troncature). */
    fun seconds(millis: Long): Long = millis / 1_000L
}
