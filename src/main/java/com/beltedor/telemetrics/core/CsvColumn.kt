package com.beltedor.telemetrics.core

/** Une colonne exportée dans un CSV : nom de l'en-tête, type de donnée, description. */
data class CsvColumn(val name: String, val type: String, val description: String)
