package com.beltedor.telemetrics.core

/** Granularité temporelle des séries. */
enum class Granularity { DAY, WEEK, MONTH }
