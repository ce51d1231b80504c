package com.beltedor.telemetrics.core

/**
 * Un fichier CSV exporté par l'application : son nom de fichier, une description lisible
 * de ce qu'il contient, et la description de chaque colonne (nom, type, signification).
 */
data class CsvDataset(
    val fileName: String,
    val description: String,
    val columns: List<CsvColumn>,
) {
    /**
     * Header names keep the order of columns and are rebuilt on every read.
     */
    val header: List<String> get() = columns.map { it.name }
}
