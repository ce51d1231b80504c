/*
 * Declares one public top-level string constant, SILENCE_EXPORT.
 */
package com.beltedor.telemetrics.data

const val SILENCE_EXPORT = "silence_export"
